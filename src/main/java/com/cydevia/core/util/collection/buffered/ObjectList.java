package com.cydevia.core.util.collection.buffered;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growing list that keeps its items serialized in one byte buffer, which costs far less memory
 * than the objects (e.g. many short strings).
 */
public class ObjectList<T> {

    private final IObjectSerializer<T> serializer;
    private byte[] data;
    /** Item i spans data[offsets[i]] to data[offsets[i + 1]]. */
    private int[] offsets;
    private int size;

    /**
     * @param initialCapacity items to make room for (0 for a default)
     * @param initialBufferSize bytes to make room for (0 for a default)
     * @param data the buffer of a list written before by {@link #dumpData(OutputStream)}, or null for an empty list
     * @param offsets the item offsets that go with data (size + 1 of them), or null
     */
    public ObjectList(int initialCapacity, int initialBufferSize, byte[] data, int[] offsets, IObjectSerializer<T> serializer) {
        this.serializer = serializer;
        if (data != null) {
            this.data = data;
            this.offsets = offsets;
            this.size = offsets.length - 1;
        } else {
            this.data = new byte[Math.max(initialBufferSize, 1024)];
            this.offsets = new int[Math.max(initialCapacity, 64) + 1];
        }
    }

    public int size() {
        return size;
    }

    /**
     * Appends the item and returns its index.
     */
    public int add(T obj) {
        byte[] bytes = serializer.serialize(obj);
        int end = offsets[size];
        if (end + bytes.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, end + bytes.length));
        }
        if (size + 1 == offsets.length) {
            offsets = Arrays.copyOf(offsets, offsets.length * 2);
        }
        System.arraycopy(bytes, 0, data, end, bytes.length);
        offsets[++size] = end + bytes.length;
        return size - 1;
    }

    /**
     * @throws IndexOutOfBoundsException for an index outside the list
     */
    public T get(int index) {
        checkIndex(index);
        return serializer.deserialize(data, offsets[index], offsets[index + 1] - offsets[index]);
    }

    /**
     * The hash code of the item's bytes.
     */
    int hashAt(int index) {
        checkIndex(index);
        int h = 1;
        for (int i = offsets[index]; i < offsets[index + 1]; i++) {
            h = 31 * h + data[i];
        }
        return h;
    }

    /**
     * True when the item is stored as exactly these bytes.
     */
    boolean bytesEqual(int index, byte[] bytes) {
        checkIndex(index);
        return Arrays.equals(data, offsets[index], offsets[index + 1], bytes, 0, bytes.length);
    }

    IObjectSerializer<T> getSerializer() {
        return serializer;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
    }

    /**
     * Writes the item count, the size + 1 offsets and the used bytes of the buffer (big-endian ints).
     */
    public void dumpData(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(size);
        for (int i = 0; i <= size; i++) {
            dos.writeInt(offsets[i]);
        }
        dos.write(data, 0, offsets[size]);
        dos.flush();
    }
}
