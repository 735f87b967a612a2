package w1;

/**
 * Marker type of the default-argument constructors; never instantiated.
 */
public final class e_2 {
    private e_2() { }
}
