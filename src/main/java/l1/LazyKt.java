package l1;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyKt {

    // Creates a synchronized lazy value backed by the given initializer.
    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Passes mask 2 so the instance locks on itself rather than a shared lock.
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
