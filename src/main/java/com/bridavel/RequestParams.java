package com.bridavel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters of an ApiRequest, sent form-encoded (a POST body, or the query of a GET).
 */
public class RequestParams {

    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public RequestParams() {
    }

    /**
     * Puts one parameter; a null key or value is left out.
     */
    public void e(String key, String value) {
        if (key != null && value != null)
            params.put(key, value);
    }

    /**
     * The parameters as application/x-www-form-urlencoded text, in the order they were put.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (out.length() > 0)
                    out.append('&');
                out.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                out.append('=');
                out.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
