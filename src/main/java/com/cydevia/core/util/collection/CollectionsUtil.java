package com.cydevia.core.util.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection helpers.
 */
public class CollectionsUtil {

    /**
     * The first item (in iteration order), or null for an empty collection.
     */
    public static Object getFirst(Collection c) {
        Iterator it = c.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * The items joined with ", " ("" for an empty collection).
     */
    public static String toString(Collection c) {
        StringBuilder sb = new StringBuilder();
        for (Object o : c) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(o);
        }
        return sb.toString();
    }
}
