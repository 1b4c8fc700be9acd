package com.prisatec.missionimpossibleringtones;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    static boolean equals(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
