/*
 * Collects the list elements that pass a Filter supplied by the caller.
 */
package com.ixdanex.finger.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {
    public static interface Filter<T> {
        boolean match(T data);
    }

    /**
     * Returns a new list of the elements whose match is true, in source order; src is left
     * unchanged.
     */
    public <T> List<T> filter(List<T> src, Filter<T> filter) {
        List<T> result = new ArrayList<>();

        for (T data : src) {
            if (filter.match(data)) {
                result.add(data);
            }
        }

        return result;
    }
}
