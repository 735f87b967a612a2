package l1;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Results are passed around as plain Objects: a success is the raw value and a failure is a
 * Failure instance, so the static helpers inspect the Object itself.
 */
public final class Result<T> implements Serializable {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * This class represents a failed outcome of the [Result], holding its exception.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        /**
         * A failure always carries a non-null exception; null is rejected by the check.
         */
        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Failure && Intrinsics.areEqual(exception, ((Failure) o).exception);
        }

        @Override
        public int hashCode() {
            return exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + exception + ")";
        }
    }

    /**
     * Wraps nothing; a success value is stored as itself.
     */
    public static <T> Object success(Object value) {
        return value;
    }

    /**
     * Returns `true` if this instance represents successful outcome.
     * In this case [isFailure] returns `false`.
     */
    public static final boolean isSuccess(Object o) {
        // A null value counts as success, since null is never a Failure.
        return !(o instanceof Failure);
    }


    /**
     * Returns `true` if this instance represents failed outcome.
     * In this case [isSuccess] returns `false`.
     */
    public static final boolean isFailure(Object o) {
        return o instanceof Failure;
    }

    // value & exception retrieval

    /**
     * Returns the encapsulated [Throwable] exception if this instance represents [failure][isFailure] or `null`
     * if it is [success][isSuccess].
     */
    public static final Throwable exceptionOrNull(Object o) {
        // Also returns null for a successful null value, so null here does not tell a null success
        // from a missing value.
        return o instanceof Failure ? ((Failure) o).exception : null;
    }

}
