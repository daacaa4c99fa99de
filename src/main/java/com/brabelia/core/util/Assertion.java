package com.brabelia.core.util;

/**
 * Checks of conditions that must hold in correct code; a failed check throws an unchecked error.
 */
public final class Assertion {

    private Assertion() {
    }

    public static final void assertTrue(boolean condition) {
        assertTrue(condition, null);
    }

    public static final void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message != null ? message : "Assertion failed"); //$NON-NLS-1$
        }
    }

    public static final void isNotNull(Object value) {
        assertTrue(value != null, "Value is null"); //$NON-NLS-1$
    }

    public static final void isIdentical(Object value1, Object value2) {
        assertTrue(value1 == value2, "Values are not identical"); //$NON-NLS-1$
    }

    public static final void isNonNegative(int value) {
        assertTrue(value >= 0, "Value is negative: " + value); //$NON-NLS-1$
    }

    public static final void isPositive(int value) {
        assertTrue(value > 0, "Value is not positive: " + value); //$NON-NLS-1$
    }
}
