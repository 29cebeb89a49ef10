/*
 * Stand-in for the Play services Task of the Firebase client: the local store finishes its work
 * at once, so a Task only carries that outcome to the listeners added to it.
 */
package com.google.android.gms.tasks;

import java.util.function.Consumer;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(Consumer<T> listener) {
        // Runs inline; real Task posts to main thread.
        if (exception == null) listener.accept(result);
        return this;
    }

    public Task<T> addOnFailureListener(Consumer<Exception> listener) {
        if (exception != null) listener.accept(exception);
        return this;
    }
}
