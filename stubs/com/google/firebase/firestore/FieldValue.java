// Stand-in for Firebase Firestore's FieldValue: only increment(n), which update() adds to the
// stored number (a missing or non-number field counts as 0).
package com.google.firebase.firestore;

public final class FieldValue {
    private final long delta;

    private FieldValue(long delta) {
        this.delta = delta;
    }

    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }

    Object applyTo(Object stored) {
        if (stored instanceof Double || stored instanceof Float) {
            return ((Number) stored).doubleValue() + delta;
        }
        if (stored instanceof Number) {
            return ((Number) stored).longValue() + delta;
        }
        return delta;
    }
}
