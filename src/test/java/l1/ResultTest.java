/*
 * Tests the result encoding, in which a success is the bare value itself and a failure is a
 * wrapper that must hold an exception, and tests the helper that rethrows it.
 */
package l1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ResultTest {
    @Test
    public void successIsTheValueAndFailureHoldsTheException() {
        IOException error = new IOException("disk");
        Object success = Result.success("value");
        Object failure = ResultKt.createFailure(error);

        // A success is stored unwrapped, so it equals the plain string and reports no exception.
        assertEquals("value", success);
        assertTrue(Result.isSuccess(success));
        assertFalse(Result.isFailure(success));
        assertNull(Result.exceptionOrNull(success));
        assertTrue(Result.isFailure(failure));
        assertFalse(Result.isSuccess(failure));
        assertSame(error, Result.exceptionOrNull(failure));
        // Failures compare by the exception they hold, so a new wrapper around the same error
        // equals the created one.
        assertEquals(new Result.Failure(error), failure);
    }

    @Test
    public void failureRefusesNullException() {
        assertThrows(NullPointerException.class, () -> new Result.Failure(null));
    }

    @Test
    public void throwOnFailureRethrowsCheckedExceptionUnchanged() {
        ResultKt.throwOnFailure("value");
        // A null value also counts as a success, so neither call throws.
        ResultKt.throwOnFailure(null);

        IOException error = new IOException("disk");
        Throwable thrown = assertThrows(Throwable.class, () -> ResultKt.throwOnFailure(ResultKt.createFailure(error)));
        assertSame(error, thrown);
    }
}
