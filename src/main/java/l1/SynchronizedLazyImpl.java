/*
 * Computes a value on the first getValue call and returns the cached result after that. A volatile
 * field holding UNINITIALIZED_VALUE.INSTANCE means nothing has been computed yet. A lock, either
 * the caller's or this object, ensures the initializer runs only once when threads race on the
 * first call. LazyKt.lazy creates instances through the mask constructor without passing a lock.
 */
package l1;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T>  implements Lazy<T>, Serializable {
    private Function0<? extends T> initializer;

    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UNINITIALIZED_VALUE.INSTANCE;
        // If no lock is given, the instance itself serves as the monitor.
        this.lock = lock == null ? this : lock;
    }

    // Default-argument constructor: bit 2 of the mask means no lock was passed.
    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return _value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object value = this._value;
        UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
        // Once a value is published, this volatile read returns it without taking the lock.
        if (value != uninitialized) {
            return (T) value;
        }
        Object result;
        synchronized (lock) {
            // The field is read again inside the lock because another thread may have finished
            // initializing while this one waited.
            result = this._value;
            if (result == uninitialized) {
                Function0<? extends T> initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                // If the initializer throws, _value stays uninitialized and the initializer is
                // kept, so a later call tries again.
                result = initializer.invoke();
                // The value is published before the initializer is cleared, so later readers never
                // see UNINITIALIZED_VALUE.INSTANCE with a null initializer.
                this._value = result;
                this.initializer = null;
            }
        }
        return (T) result;
    }

    @Override
    public String toString() {
        // isInitialized is checked first, so printing never runs the initializer.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
