package com.bridavel;

import com.google.android.gms.tasks.OnCompleteListener;

/**
 * Stand-in for Play services' Task as the sign-in calls return it: always already complete, with a
 * result or a SignInApiException.
 */
public class GoogleSignInTask<T> {
    private final T result;
    private final SignInApiException exception;

    GoogleSignInTask(T result, SignInApiException exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeException(exception);
        }
        return result;
    }

    public GoogleSignInTask<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
