/*
 * Immutable holder for two values that compares, hashes and prints by both of them; component1 and
 * component2 return the same fields as the getters, which allows Kotlin-style destructuring.
 */
package l1;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {

    /**
     * The first value.
     */
    private final A first;

    /**
     * The second value.
     */
    private final B second;


    /**
     * Initializes this pair with the specified [first] and [second] values.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return first;
    }

    public final B getSecond() {
        return second;
    }

    public final A component1() {
        return first;
    }

    public final B component2() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so pairs that
        // hold nulls compare without throwing.
        if (!Intrinsics.areEqual(first, other.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(second, other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        A first = this.first;
        // A null value hashes as 0, and order matters: values hashing to 1 and 2 give 1 * 31 + 2 =
        // 33, while the swapped pair gives 2 * 31 + 1 = 63.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        B second = this.second;
        return result + (second != null ? second.hashCode() : 0);
    }

    /**
     * Returns string representation of the [Pair] including its [first] and [second] values.
     */
    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
