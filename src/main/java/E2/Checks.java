package E2;

/**
 * Null checks in the form Kotlin-compiled code uses.
 */
public final class Checks {

    private Checks() {
    }

    /** Throws when a parameter declared non-null arrives as null. */
    public static void checkParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    /** Null-safe equality. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
