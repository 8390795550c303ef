package com.telmezo.data.util;

import java.text.Normalizer;
import java.util.Arrays;

public final class StringUtil {

    private StringUtil() {}

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Compares the content of two char sequences; null and "" are equivalent.
     */
    public static boolean areEquivalentsStrings(CharSequence a, CharSequence b) {
        return (a == null ? "" : a.toString()).equals(b == null ? "" : b.toString());
    }

    public static String implode(Iterable<String> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static String implode(String[] parts, String separator) {
        return parts == null ? "" : implode(Arrays.asList(parts), separator);
    }

    /**
     * Strips accents and replaces any other char outside printable ASCII with "?" (OkHttp accepts
     * only those in headers).
     */
    public static String toAscii(String value) {
        if (value == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        StringBuilder builder = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            builder.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return builder.toString();
    }

    /**
     * Settings are stored in clear here: the value is returned unchanged.
     */
    public static String deobfuscate(String value) {
        return value;
    }
}
