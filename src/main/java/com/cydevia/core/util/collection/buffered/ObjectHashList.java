package com.cydevia.core.util.collection.buffered;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An {@link ObjectList} of distinct items with a hash index, so an item's index can be found from
 * the item (e.g. a dictionary of words).
 */
public class ObjectHashList<T> {

    private final ObjectList<T> list;
    /** Per hash bucket the index + 1 of its last item, 0 for none. */
    private int[] buckets;
    /** Per item the index + 1 of the previous item in its bucket, 0 for none. */
    private int[] chain;

    /**
     * @param list the items; those already in it are indexed
     * @param initialCapacity items to make room for (0 for a default)
     * @param buckets the bucket table of an index written before, or null to build one
     * @param chain the item chain that goes with buckets, or null
     */
    public ObjectHashList(ObjectList<T> list, int initialCapacity, int[] buckets, int[] chain) {
        this.list = list;
        if (buckets != null) {
            this.buckets = buckets;
            this.chain = chain;
        } else {
            rebuild(Math.max(initialCapacity, 64));
        }
    }

    /**
     * The index of the item, adding it at the end first if it is not present.
     *
     * @param added if not null, added[0] is set to whether the item was added
     */
    public synchronized int addIfNotPresent(T obj, boolean[] added) {
        byte[] bytes = list.getSerializer().serialize(obj);
        int bucket = bucket(Arrays.hashCode(bytes), buckets.length);
        for (int i = buckets[bucket] - 1; i >= 0; i = chain[i] - 1) {
            if (list.bytesEqual(i, bytes)) {
                if (added != null) {
                    added[0] = false;
                }
                return i;
            }
        }
        int index = list.add(obj);
        if (index >= chain.length) {
            chain = Arrays.copyOf(chain, chain.length * 2);
        }
        chain[index] = buckets[bucket];
        buckets[bucket] = index + 1;
        if (list.size() > buckets.length) {
            rebuild(buckets.length * 2);
        }
        if (added != null) {
            added[0] = true;
        }
        return index;
    }

    /**
     * @throws IndexOutOfBoundsException for an index outside the list
     */
    public synchronized T get(int index) {
        return list.get(index);
    }

    /**
     * Rebuilds the hash index from the list, which repairs an index that no longer matches it.
     */
    public synchronized void check() {
        rebuild(buckets.length);
    }

    /**
     * Writes the list's data ({@link ObjectList#dumpData(OutputStream)}).
     */
    public synchronized void dumpData(OutputStream out) throws IOException {
        list.dumpData(out);
    }

    private void rebuild(int bucketCount) {
        int n = list.size();
        buckets = new int[bucketCount];
        chain = new int[Math.max(n * 2, 64)];
        for (int i = 0; i < n; i++) {
            int bucket = bucket(list.hashAt(i), bucketCount);
            chain[i] = buckets[bucket];
            buckets[bucket] = i + 1;
        }
    }

    private static int bucket(int hash, int bucketCount) {
        return (hash & 0x7fffffff) % bucketCount;
    }
}
