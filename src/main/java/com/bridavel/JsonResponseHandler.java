package com.bridavel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Response handler of an ApiRequest that parses the body as JSON: a 2xx object goes to
 * onObjectSuccess, an array to onArraySuccess, anything else to onFailure with a JSONException. A
 * failed request whose body is a JSON object goes to onObjectFailure, any other to onFailure.
 */
public class JsonResponseHandler extends EmptyResponseHandler {

    @Override
    public void onSuccess(String response) {
        Object json;
        try {
            json = parse(response);
        } catch (JSONException e) {
            onFailure(e, response);
            return;
        }

        if (json instanceof JSONObject)
            onObjectSuccess((JSONObject) json);
        else if (json instanceof JSONArray)
            onArraySuccess((JSONArray) json);
        else
            onFailure(new JSONException("Unexpected response type " + (json == null ? "null" : json.getClass().getName())), response);
    }

    public void onObjectSuccess(JSONObject response) {
    }

    public void onArraySuccess(JSONArray response) {
    }

    /**
     * By default a failure with an object body is handled as any other failure.
     */
    public void onObjectFailure(Throwable error, JSONObject errorResponse) {
        onFailure(error, errorResponse.toString());
    }

    @Override
    void dispatchFailure(Throwable error, String response) {
        Object json = null;
        try {
            json = parse(response);
        } catch (JSONException ignore) {
        }

        if (json instanceof JSONObject)
            onObjectFailure(error, (JSONObject) json);
        else
            onFailure(error, response);
    }

    private static Object parse(String response) throws JSONException {
        if (response == null)
            throw new JSONException("Empty response");
        return new JSONTokener(response.trim()).nextValue();
    }
}
