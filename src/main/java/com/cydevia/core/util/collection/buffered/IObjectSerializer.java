package com.cydevia.core.util.collection.buffered;

import java.nio.charset.StandardCharsets;

/**
 * Turns objects into bytes and back, for collections that keep their items as bytes.
 */
public interface IObjectSerializer<T> {

    /**
     * Strings of any length as their UTF-8 bytes.
     */
    IObjectSerializer<String> LONG_STRING = new IObjectSerializer<String>() {
        public byte[] serialize(String obj) {
            return obj.getBytes(StandardCharsets.UTF_8);
        }

        public String deserialize(byte[] bytes, int offset, int length) {
            return new String(bytes, offset, length, StandardCharsets.UTF_8);
        }
    };

    byte[] serialize(T obj);

    T deserialize(byte[] bytes, int offset, int length);
}
