package l1;

/**
 * Marks a lazy value that has not been initialized yet.
 */
final class o_2 {
    public static final o_2 a = new o_2();

    private o_2() { }
}
