package com.telmezo.data.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java serialization to and from Base64 text, for storing Serializable objects in preferences.
 */
public final class SerializationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerializationUtil.class);

    private SerializationUtil() {}

    /**
     * Null for a null object or one that cannot be serialized.
     */
    public static String serializeBase64(Object object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            LOGGER.error("Unable to serialize " + object.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Null for null input or data that cannot be decoded (e.g. an older class version).
     */
    public static Object deserializeBase64(String data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to deserialize stored object: " + e.getMessage());
            return null;
        }
    }
}
