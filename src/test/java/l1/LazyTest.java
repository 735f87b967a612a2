/*
 * Tests the lazy holder: its initializer runs only on the first read, its text form tells whether
 * a value exists yet, and two threads racing on the first read share a single run.
 */
package l1;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;

import org.junit.Test;

public class LazyTest {
    @Test
    public void initializerRunsOnceAndToStringTellsWhether() {
        AtomicInteger runs = new AtomicInteger();
        Lazy<String> lazy = LazyKt.lazy(() -> "value" + runs.incrementAndGet());

        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, runs.get());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.getValue());
        assertEquals("value1", lazy.toString());
        assertEquals(1, runs.get());
    }

    @Test(timeout = 10000)
    public void concurrentFirstCallsRunInitializerOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The initializer signals that it has started and then waits to be released, so the first
        // thread is still inside it when the second thread reads.
        Lazy<Integer> lazy = LazyKt.lazy(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return runs.incrementAndGet();
        });
        Integer[] seen = new Integer[2];
        Thread first = new Thread(() -> seen[0] = lazy.getValue());
        Thread second = new Thread(() -> seen[1] = lazy.getValue());
        first.start();
        started.await();
        second.start();
        // Polling until the second thread is BLOCKED on a monitor makes sure it reached its read
        // while the first run was still open.
        while (second.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        release.countDown();
        first.join();
        second.join();

        // One run and both threads seeing 1 shows that the second read reused the first thread's
        // value.
        assertEquals(1, runs.get());
        assertEquals(Integer.valueOf(1), seen[0]);
        assertEquals(Integer.valueOf(1), seen[1]);
    }
}
