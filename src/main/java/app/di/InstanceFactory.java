package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory that always hands back one fixed object, with no creation per call.
 */
public final class InstanceFactory<T> implements Factory<T> {

    private final T instance;

    private InstanceFactory(T instance) {
        this.instance = instance;
    }

    /**
     * Returns an {@link Factory} that returns {@code instance} from every call to
     * {@link Factory#get()}.
     */
    public static <T> Factory<T> of(T instance) {
        // Null is rejected here, so get() never returns null.
        Preconditions.checkNotNull(instance, "instance cannot be null");
        return new InstanceFactory<>(instance);
    }

    @Override
    public T get() {
        return instance;
    }
}
