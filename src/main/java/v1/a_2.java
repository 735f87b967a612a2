package v1;

/**
 * Initializer of a lazy value.
 */
public interface a_2<T> {
    T b();
}
