/*
 * Sorts a copy of a list by the value of a getter found by name through reflection; the getter
 * runs on both elements for every comparison.
 */
package com.brivotra.shadowsocks.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortUtil {

    /**
     * A new list, sorted ascending by what the named no-argument getter returns (a Comparable).
     * The list given is not changed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> sortByMethod(List<T> list, final String methodName) {
        List<T> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> {
            // A value that isn't Comparable fails at this cast with ClassCastException.
            Comparable va = (Comparable) invoke(a, methodName);
            Comparable vb = (Comparable) invoke(b, methodName);
            if (va == null || vb == null) {
                // Nulls sort last: a null va gives 1, a null vb gives -1, and two nulls are equal.
                return va == null ? (vb == null ? 0 : 1) : -1;
            }
            return va.compareTo(vb);
        });
        return sorted;
    }

    private static Object invoke(Object target, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            // A missing, inaccessible or throwing getter comes out of the sort as this
            // IllegalArgumentException.
            throw new IllegalArgumentException("no getter " + methodName + " on " + target.getClass(), e);
        }
    }
}
