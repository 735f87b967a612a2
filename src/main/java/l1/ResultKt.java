package l1;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {
    /** Wraps the exception in a [Result.Failure] marker. */
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    /**
     * Throws the encapsulated exception if the result is a failure.
     */
    public static final void throwOnFailure(Object result) {
        try {
            if (result instanceof Result.Failure) {
                throw ((Result.Failure) result).exception;
            }
        } catch (Throwable thrown) {
            // The catch only sees the exception just thrown, and rethrow passes checked exceptions
            // on unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable escapes without a throws clause; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
