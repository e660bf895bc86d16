package com.wellevex.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The modules' HTTP entry. Each method returns at once; the request runs on RequestClient's threads and the
 * callback is called on that worker thread. A POST of params sends the JSON of the map; postRequest sends the
 * given body as it is. The boolean of the post methods asks to skip SSL certificate checks (RealCall).
 */
public class HttpUtils {

    /**
     * onSuccess gets the body of a 2xx answer. A failure comes as onFailure(code, message) for any other HTTP
     * code (message = the error body), and as onFailure(exception) when no answer came. An implementation
     * overrides one of the two onFailure methods; the other hands on to it (an exception as code -1).
     */
    public interface Callback {
        void onSuccess(String content);

        default void onFailure(int code, String msg) {
            onFailure(new IOException("HTTP " + code + ": " + msg));
        }

        default void onFailure(Exception e) {
            onFailure(-1, e.toString());
        }
    }

    /** Runs on the caller's thread just before the request is sent, e.g. to sign it. */
    public interface PreHandler {
        void preHandleRequest(Request request);
    }

    private static final RequestClient client = new RequestClient();

    public static void get(String url, Callback callback) {
        enqueue(new Request("GET", url), callback);
    }

    public static void post(String url, Map<String, Object> params, Callback callback) {
        post(url, null, params, Request.defaultTimeout, callback, false);
    }

    public static void post(String url, Map<String, Object> params, int timeout, Callback callback) {
        post(url, null, params, timeout, callback, false);
    }

    public static void post(String url, Map<String, String> headers, Map<String, Object> params, Callback callback) {
        post(url, headers, params, Request.defaultTimeout, callback, false);
    }

    public static void post(String url, Map<String, String> headers, Map<String, Object> params, Callback callback,
                            boolean ignoreSSLVerify) {
        post(url, headers, params, Request.defaultTimeout, callback, ignoreSSLVerify);
    }

    public static void post(String url, Map<String, String> headers, Map<String, Object> params, int timeout,
                            Callback callback, boolean ignoreSSLVerify) {
        post(url, params, timeout, callback, ignoreSSLVerify, request -> request.addHeaders(headers));
    }

    public static void post(String url, Map<String, Object> params, int timeout, Callback callback,
                            boolean ignoreSSLVerify, PreHandler preHandler) {
        Request request = new Request("POST", url);
        request.setBody(params);
        request.setTimeout(timeout);
        request.setIgnoreSSLVerify(ignoreSSLVerify);
        preHandler.preHandleRequest(request);
        enqueue(request, callback);
    }

    public static void postRequest(String url, Map<String, String> headers, String body, boolean ignoreSSLVerify,
                                   Callback callback) {
        Request request = new Request("POST", url);
        request.addHeaders(headers);
        request.setPostBody(body);
        request.setIgnoreSSLVerify(ignoreSSLVerify);
        enqueue(request, callback);
    }

    public static void putRequest(String url, Map<String, String> headers, byte[] data, Callback callback) {
        Request request = new Request("PUT", url);
        request.addHeaders(headers);
        request.setPutData(data);
        enqueue(request, callback);
    }

    private static void enqueue(Request request, final Callback callback) {
        new RealCall(client, request).enqueue(new Call.Callback() {
            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Response response) {
                if (response.getCode() >= HttpURLConnection.HTTP_OK
                        && response.getCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
                    callback.onSuccess(response.getContent());
                } else {
                    callback.onFailure(response.getCode(), response.getMessage());
                }
            }
        });
    }
}
