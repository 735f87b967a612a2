package w1;

/**
 * Null checks and null-safe equality used by the l1 runtime classes.
 */
public final class g_2 {

    /**
     * Equality where null equals only null.
     */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Throws NullPointerException when the value is null.
     */
    public static void b(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Throws NullPointerException naming the parameter when the value is null.
     */
    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
