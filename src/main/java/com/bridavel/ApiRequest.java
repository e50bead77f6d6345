/*
 * Sends HTTP requests on a shared background thread pool and reports each result to an
 * EmptyResponseHandler on the main looper. Headers and timeout set on the instance are copied when
 * a request is queued, so later changes only affect later requests. The body is built on the
 * caller's thread: form params as UTF-8 text, or an entity written out to bytes. A worker thread
 * then writes the body, reads the response or error stream, and posts setStatusCode, then
 * onSuccess or dispatchFailure, then onFinish.
 */
package com.bridavel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous HTTP client for the app's API. Each request runs over HttpURLConnection on a
 * background thread; its handler is called back on the main thread (see EmptyResponseHandler).
 * The Context arguments are accepted for the callers' sake and not used.
 */
public class ApiRequest {

    /**
     * Static, so every ApiRequest shares one pool; a cached pool starts threads as needed and
     * reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Insertion order is kept, so headers are set on the connection in the order they were added;
     * a repeated name replaces the earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Default of 10000 ms, used for both the connect timeout and the read timeout.
     */
    private int timeout = 10000;

    public ApiRequest() {
    }

    public void setUserAgent(String userAgent) {
        // Shares the map with addHeader, so this replaces any User-Agent added there, and the
        // reverse.
        headers.put("User-Agent", userAgent);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void get(String url, EmptyResponseHandler handler) {
        execute("GET", url, null, null, handler);
    }

    public void getWithContext(Context context, String url, RequestParams params, EmptyResponseHandler handler) {
        if (params != null && params.toString().length() > 0)
            url += (url.contains("?") ? "&" : "?") + params;
        execute("GET", url, null, null, handler);
    }

    public void post(String url, RequestParams params, EmptyResponseHandler handler) {
        execute("POST", url, formBody(params), "application/x-www-form-urlencoded", handler);
    }

    public void postWithContext(Context context, String url, RequestParams params, EmptyResponseHandler handler) {
        post(url, params, handler);
    }

    public void postEntity(Context context, String url, HttpEntity entity, String contentType, EmptyResponseHandler handler) {
        execute("POST", url, entityBody(entity), contentType, handler);
    }

    public void putEntity(Context context, String url, HttpEntity entity, String contentType, EmptyResponseHandler handler) {
        execute("PUT", url, entityBody(entity), contentType, handler);
    }

    public void delete(Context context, String url, EmptyResponseHandler handler) {
        execute("DELETE", url, null, null, handler);
    }

    private static byte[] formBody(RequestParams params) {
        // Null params give a zero-length body, so the POST still goes out with the form
        // Content-Type and a length of 0.
        return params == null ? new byte[0] : params.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] entityBody(HttpEntity entity) {
        if (entity == null)
            return new byte[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole entity is buffered in memory before the request is queued.
            entity.writeTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Reported on the caller's thread before anything is queued, so the handler is never
            // called for this request.
            throw new IllegalArgumentException(e);
        }
    }

    private void execute(final String method, final String url, final byte[] body, final String contentType, final EmptyResponseHandler handler) {
        // The worker uses these snapshots and never reads the instance fields, so it does not
        // iterate the map while a caller changes it.
        final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
        final int requestTimeout = timeout;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If the request fails before any response, status stays 0 and response stays
                // null, and that is what the handler receives.
                int status = 0;
                String response = null;
                Throwable error = null;

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(requestTimeout);
                    connection.setReadTimeout(requestTimeout);
                    connection.setUseCaches(false);
                    for (Map.Entry<String, String> header : requestHeaders.entrySet())
                        connection.setRequestProperty(header.getKey(), header.getValue());

                    // GET and DELETE pass a null body, so no output stream is opened for them.
                    if (body != null) {
                        connection.setDoOutput(true);
                        if (contentType != null)
                            connection.setRequestProperty("Content-Type", contentType);
                        // Sends a Content-Length of body.length instead of buffering; exactly that
                        // many bytes must be written.
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }

                    status = connection.getResponseCode();
                    // For 400 and above, getInputStream throws, so the error stream is read
                    // instead. It can be null when there is no body, which becomes "".
                    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    response = in == null ? "" : readAll(in);

                    // Any status outside 2xx fails, with the body still passed on; a 404 gives
                    // "HTTP 404 Not Found" plus the server's error text.
                    if (status < 200 || status >= 300)
                        error = new IOException("HTTP " + status + " " + connection.getResponseMessage());
                } catch (IOException e) {
                    // A malformed URL is an IOException too, so it reaches the handler as a
                    // failure.
                    error = e;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }

                final int finalStatus = status;
                final String finalResponse = response;
                final Throwable finalError = error;

                // Handler methods always run on the main thread, after the connection has been
                // released.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The status is set first so that onSuccess or dispatchFailure can read
                        // it.
                        handler.setStatusCode(finalStatus);
                        try {
                            if (finalError == null)
                                handler.onSuccess(finalResponse);
                            else
                                handler.dispatchFailure(finalError, finalResponse);
                        } finally {
                            // onFinish runs even if onSuccess or dispatchFailure throws.
                            handler.onFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads in 8 KB chunks until end of stream, decodes the bytes as UTF-8, and always closes the
     * stream.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
