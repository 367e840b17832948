// Stand-in for Google Play services (a sign-in service is not rebuilt here): a finished task, its result or its error
// handed to the listeners that are added.
package tasks;

import android.app.Activity;

public class ResultTask<T> {
    public interface SuccessListener<T> {
        void onSuccess(T result);
    }

    public interface FailureListener {
        void onFailure(Exception e);
    }

    private final T result;
    private final Exception error;

    private ResultTask(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> ResultTask<T> success(T result) {
        return new ResultTask<>(result, null);
    }

    public static <T> ResultTask<T> failure(Exception error) {
        return new ResultTask<>(null, error);
    }

    public ResultTask<T> addSuccessListener(Activity activity, SuccessListener<T> listener) {
        if (error == null) {
            activity.runOnUiThread(() -> listener.onSuccess(result));
        }
        return this;
    }

    public ResultTask<T> addFailureListener(Activity activity, FailureListener listener) {
        if (error != null) {
            activity.runOnUiThread(() -> listener.onFailure(error));
        }
        return this;
    }

    public <X extends Throwable> T getResultOrThrow(Class<X> type) throws X {
        if (error != null) {
            if (type.isInstance(error)) {
                throw type.cast(error);
            }
            throw new IllegalStateException(error);
        }
        return result;
    }
}
