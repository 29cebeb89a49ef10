package app.di;

import javax.inject.Provider;

/**
 * A provider of instances of {@code T}; InstanceFactory hands back one fixed instance.
 */
public interface Factory<T> extends Provider<T> {
}
