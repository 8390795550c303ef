/*
 * Hex MD5 digests of strings.
 */
package com.telmezo.data.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {

    private MD5Util() {}

    /**
     * Lower-case hex MD5 (32 chars) of the UTF-8 bytes of the value.
     */
    public static String generateHash(String value) {
        try {
            // Explicit UTF-8 keeps the hash independent of the platform's default charset; a null
            // value throws.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather than as
                // a negative number.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
