package app.di;

import javax.inject.Provider;

/**
 * Memoizes a provider so get() calls the delegate at most once and then returns the same object
 * for every caller.
 */
public final class DoubleCheck<T> implements Provider<T> {

    /**
     * Sentinel distinct from any provided value, so a provider that returns null is still cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> provider;
    private volatile Object instance = UNINITIALIZED;

    private DoubleCheck(Provider<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> Provider<T> of(P provider) {
        // Wrapping twice would add a second lock for nothing, so an already memoized provider is
        // returned as is.
        if (provider instanceof DoubleCheck) {
            return provider;
        }
        return new DoubleCheck<T>(provider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // Reading the volatile field once lets the common path return without taking the lock.
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    // If provider.get() re-entered this get() on the same thread, instance may
                    // already be set; a different second result means a cycle.
                    checkRecursion(instance, result);
                    instance = result;
                    /* Null out the reference to the provider. We are never going to need it again. */
                    provider = null;
                }
            }
        }
        return (T) result;
    }

    /**
     * Checks whether the given object is being injected recursively and throws an {@link IllegalStateException}
     * if the recursive call returned a different result.
     */
    public static Object checkRecursion(Object instance, Object object) {
        // Returning the same object on recursion is allowed; only a mismatch fails.
        if (instance != UNINITIALIZED && instance != object) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                    + instance + " & " + object + ". This is likely due to a circular dependency.");
        }
        return object;
    }
}
