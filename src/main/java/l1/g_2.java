package l1;

class g_2 {

    // Creates a synchronized lazy value backed by the given initializer.
    public static <T> e_2<T> lazy(v1.a_2<? extends T> initializer) {
        w1.g_2.e(initializer, "initializer");
        // Passes mask 2 so the instance locks on itself rather than a shared lock.
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
