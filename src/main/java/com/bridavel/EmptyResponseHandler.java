package com.bridavel;

/**
 * Response handler of an ApiRequest that does nothing with the body. The request calls it on the
 * main thread: onSuccess for a 2xx answer, else onFailure (status 0 when no answer arrived), then
 * always onFinish.
 */
public class EmptyResponseHandler {

    private int statusCode = 0;

    public void onSuccess(String response) {
    }

    public void onFailure(Throwable error, String response) {
    }

    public void onFinish() {
    }

    /**
     * HTTP status of the answer, or 0 when none was received.
     */
    public int getStatusCode() {
        return statusCode;
    }

    void dispatchFailure(Throwable error, String response) {
        onFailure(error, response);
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
