package l1;

/**
 * A value computed on first access.
 */
public interface e_2<T> {
    T getValue();
}
