/*
 * Copies any collection into a fresh list and wraps it read-only, so later changes to the source
 * do not show through.
 */
package com.evrania.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Returns an unmodifiable copy of a collection, rejecting null elements. */
public final class CollectionUtils {
    public static <T> List<T> unmodifiableCopy(Collection<? extends T> source) {
        ArrayList<T> copy = new ArrayList<T>(source.size());
        for (T value : source) {
            // A null element throws NullPointerException and no list is returned.
            copy.add(Objects.requireNonNull(value));
        }
        return Collections.unmodifiableList(copy);
    }
}
