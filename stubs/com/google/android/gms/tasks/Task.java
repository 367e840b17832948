// Stand-in for Google Play services (a sign-in service is not rebuilt here): a finished task, its result or its error
// handed to the listeners that are added.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> success(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(Exception error) {
        return new Task<>(null, error);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<T> listener) {
        if (error == null) {
            // Play services posts the listener to the main thread, while runOnUiThread calls it at
            // once when already there.
            activity.runOnUiThread(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (error != null) {
            activity.runOnUiThread(() -> listener.onFailure(error));
        }
        return this;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (error != null) {
            if (type.isInstance(error)) {
                throw type.cast(error);
            }
            // Play services throws RuntimeExecutionException here.
            throw new IllegalStateException(error);
        }
        return result;
    }
}
