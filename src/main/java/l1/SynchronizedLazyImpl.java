package l1;

import java.io.Serializable;

/**
 * Runs the initializer at most once under the lock and then drops it so captured state can be
 * collected.
 */
final class SynchronizedLazyImpl<T>  implements e_2<T>, Serializable {
    private v1.a_2<? extends T> initializer;

    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(v1.a_2<? extends T> initializer, Object lock) {
        w1.g_2.e(initializer, "initializer");
        this.initializer = initializer;
        this._value = o_2.a;
        this.lock = lock == null ? this : lock;
    }

    // Default-argument constructor: bit 2 of the mask means no lock was passed.
    public SynchronizedLazyImpl(v1.a_2 initializer, Object lock, int mask, w1.e_2 marker) {
        // Bit 2 set discards the lock argument, so the constructor above falls back to locking on
        // this.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return _value != o_2.a;
    }

    @Override
    public T getValue() {
        // The volatile read lets calls after initialization skip the lock.
        Object value = this._value;
        o_2 uninitialized = o_2.a;
        if (value != uninitialized) {
            return (T) value;
        }
        Object result;
        synchronized (lock) {
            // Re-read under the lock, because another thread may have initialized between the
            // first check and acquiring the lock.
            result = this._value;
            if (result == uninitialized) {
                v1.a_2<? extends T> initializer = this.initializer;
                w1.g_2.b(initializer);
                result = initializer.b();
                // The value is published before the initializer is cleared, so later readers never
                // see o_2.a with a null initializer.
                this._value = result;
                this.initializer = null;
            }
        }
        return (T) result;
    }

    @Override
    public String toString() {
        // Does not trigger initialization; it only reads the value when it is already set.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
