/*
 * File helpers: appending one file to another, zipping a single file and reading the last lines of
 * a text file. appendFile and compressFile both stream the source through _copy into an output
 * they open and close themselves. They report failure as false after logging it, while tailFile
 * throws its IOException to the caller.
 */
package com.telmezo.data.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

    private FileUtil() {}

    /**
     * Appends the content of src to dst (created when missing).
     */
    public static boolean appendFile(File dst, File src) {
        try {
            // The true flag opens dst in append mode, so its existing content stays in front of
            // the bytes of src.
            OutputStream out = new FileOutputStream(dst, true);
            try {
                _copy(src, out);
            } finally {
                // Closed in finally so the file is released even when copying fails; a failure
                // while closing also ends in false.
                out.close();
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("Unable to append " + src + " to " + dst + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes a zip at zipFile holding src as entryName.
     */
    public static boolean compressFile(File zipFile, File src, String entryName) {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                out.putNextEntry(new ZipEntry(entryName));
                _copy(src, out);
                // closeEntry ends the single entry, and the close in finally then writes the
                // archive's central directory.
                out.closeEntry();
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("Unable to compress " + src + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The last maxLines lines of the file, joined with "\n".
     */
    public static String tailFile(File file, int maxLines) throws IOException {
        ArrayDeque<String> lines = new ArrayDeque<>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A sliding window of at most maxLines lines, so maxLines must be at least 1. With
                // 2 and lines a, b, c, a is dropped when c arrives, giving "b\nc".
                if (lines.size() == maxLines) {
                    lines.removeFirst();
                }
                lines.addLast(line);
            }
        } finally {
            reader.close();
        }
        return StringUtil.implode(lines, "\n");
    }

    private static void _copy(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // 8 KB chunks; read reports how many bytes it filled, and only that many are written.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
