/* Backend stand-in for the app's API, ads and media servers: the media it serves, a silent WAV
 * per episode and a solid-colour placeholder PNG per image name. */
package com.telmezo.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final int RATE = 8000;
    private static final int SIZE = 64;

    private Media() {
    }

    /** Mono 8-bit PCM at 8 kHz; 8-bit samples are unsigned, so silence is 0x80. */
    static byte[] wav(long durationMs) {
        int n = (int) (durationMs * RATE / 1000);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(ASCII)).putInt(n);
        Arrays.fill(b.array(), 44, 44 + n, (byte) 0x80);
        return b.array();
    }

    /** A SIZE x SIZE RGB image of one colour, derived from the name. */
    static byte[] png(String name) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(ASCII));
        int rgb = (int) crc.getValue();
        int row = 1 + SIZE * 3;
        byte[] raw = new byte[SIZE * row];
        for (int i = 0; i < raw.length; i++) {
            int x = i % row;
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        z.write(raw);
        z.close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(SIZE).putInt(SIZE).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(ASCII)).array();
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        out.write(head);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
