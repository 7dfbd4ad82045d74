package com.garnevia.laguadabandoffline;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Equality that takes null: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
