/*
 * Runs one HTTP request per instance on the executor supplied by RequestClient and reports the
 * outcome to a Callback. enqueue validates the Request, marks the call executed and hands an
 * AsyncCall to the executor. AsyncCall.run picks a path by method: PUT goes through putRequest,
 * while other methods fold body parameters into the query string for GET and then open either a
 * plain connection or an HTTPS connection with a custom SSL setup. Both paths configure the
 * connection from the shared Request, read the status, and fill a Response with either the error
 * body or the success body and status message.
 */
package com.wellevex.network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class RealCall implements Call {

    private Request request;
    private RequestClient client;
    /**
     * Guarded by this instance's monitor; once true it stays true, so each RealCall is dispatched
     * at most once.
     */
    private boolean executed = false;

    public RealCall(RequestClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void enqueue(Callback responseCallback) {
        // Invalid requests are rejected before the executed flag is set, so onFailure runs
        // synchronously on the caller's thread and the single allowed execution is not used up.
        if(request == null) {
            responseCallback.onFailure(new IOException("request clout'n null!"));
            return;
        }
        if (TextUtils.isEmpty(request.getUrl())) {
            responseCallback.onFailure(new IOException("Url is null!"));
            return;
        }
        // Check-and-set under the lock so two threads racing on enqueue cannot both dispatch; the
        // later one gets IllegalStateException.
        synchronized (this) {
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        client.executorService().execute(new AsyncCall(responseCallback));
    }

    /**
     * Inner class so it reads the enclosing call's request; most helpers below take their settings
     * from that shared Request rather than from parameters.
     */
    class AsyncCall implements Runnable {

        private static final String tag = "AsyncCall";
        private Callback responseCallback;

        AsyncCall(Callback responseCallback) {
            this.responseCallback = responseCallback;
        }


        @Override
        public void run() {
                // Any exception, including one thrown by onResponse itself, is printed and passed
                // to onFailure, so a failing onResponse is followed by onFailure.
                try {
                    LogUtils.d(Thread.currentThread() + ", url = " + request.getUrl());
                    // PUT is matched case-insensitively and returns early, skipping query-string
                    // handling and the SSL option.
                    if ("PUT".equalsIgnoreCase(request.getMethod())) {
                        LogUtils.d("Put request.");
                        Response response = putRequest();
                        responseCallback.onResponse(response);
                        return;
                    }
                    // For GET the body map is moved into the URL and written back into the
                    // request, so running the call changes the Request object.
                    if ("get".equals(request.getMethod().toLowerCase())) {
                        request.setUrl(addParamsToUrl(request.getUrl(), request.getBody()));
                    }
                    URL obj = new URL(request.getUrl());
                    Response response;
                    // The custom SSL path is used only when the scheme is https and the request
                    // opts in; otherwise the opened connection is cast to HttpURLConnection, and a
                    // ClassCastException for a non-HTTP scheme reaches onFailure through the catch
                    // below.
                    if (isHttps(obj.getProtocol()) && request.isIgnoreSSLVerify()) {
                        Log.d(tag, "Ignore ssl verify => " + obj);
                        response = getHttpsResponseIgnoreSSLVerify(obj);
                    } else {
                        response = getHttpURLConnectionResponse((HttpURLConnection) obj.openConnection());
                    }
                    responseCallback.onResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseCallback.onFailure(e);
                }
        }

        String addParamsToUrl(String url, Map<String, Object> params) {
            if(params != null && !params.isEmpty()) {
                StringBuilder urlBuilder = new StringBuilder(url);
                urlBuilder.append(url.contains("?") ? "&" : "?");
                for(String key : params.keySet()){
                    urlBuilder.append(Uri.encode(key));
                    urlBuilder.append("=");
                    urlBuilder.append(Uri.encode(String.valueOf(params.get(key))));
                    urlBuilder.append("&");
                }
                url = urlBuilder.toString();
            }
            return url;
        }

        /**
         * Compares after lowercasing, so "HTTPS" also matches.
         */
        boolean isHttps(String protocol) {
            return "https".equals(protocol.toLowerCase());
        }

        /**
         * Shared by both non-PUT paths; all configuration and body writing must happen before
         * getResponseCode, which sends the request.
         */
        Response getHttpURLConnectionResponse(HttpURLConnection conn) throws IOException, NullPointerException {
            conn.setRequestMethod(request.getMethod());
            conn.setUseCaches(request.isUseCache());
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());

            //set header
            addHeader(conn, request.getHeader());

            //set content
            if ("post".equals(request.getMethod().toLowerCase())) {
                // if has postBody, use postBody first;
                if (TextUtils.isEmpty(request.getPostBody())) {
                    flushRequestBody(conn, request.getBody());
                } else {
                    flushRequestBody(conn, request.getPostBody());
                }
            }

            // For POST a non-empty postBody string is sent as is, otherwise the body map is sent
            // as JSON; other methods send no body. getResponseCode then blocks until the status
            // line arrives.
            Response response = new Response();
            response.setCode(conn.getResponseCode());
            // Status 400 and above: the error stream is decoded with the platform default charset
            // into message and content stays unset. readLine drops line breaks, so "a\nb" becomes
            // "ab".
            if (response.getCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream errorStream = conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } finally {
                    reader.close();
                }
                response.setMessage(stringBuilder.toString());
            } else {
                // Below 400 the body goes to content, decoded with the request's charset, and
                // message takes the HTTP reason phrase.
                response.setContent(getResponseContent(conn));
                response.setMessage(conn.getResponseMessage());
            }
            return response;
        }

        /**
         * Sets a hostname verifier that logs both host names and then defers to the platform
         * default verifier, plus a socket factory from an SSLContext initialized with
         * MTrustManager. If the SSL context cannot be created or initialized, it falls back to an
         * ordinary connection with default settings.
         */
        Response getHttpsResponseIgnoreSSLVerify(URL obj) throws IOException {
            try {
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String urlHostName, SSLSession session) {
                        Log.d(tag, "Warning: URL Host: " + urlHostName + " vs. " + session.getPeerHost());
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                    }
                };
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, new TrustManager[]{new MTrustManager()}, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
                // The cast holds because run only comes here for https URLs.
                HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
                conn.setHostnameVerifier(hv);
                conn.setSSLSocketFactory(sslSocketFactory);
                return getHttpURLConnectionResponse(conn);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
                return getHttpURLConnectionResponse((HttpURLConnection) obj.openConnection());
            }
        }

        /**
         * Each entry replaces any earlier value for the same key via setRequestProperty; a null or
         * empty map adds nothing.
         */
        void addHeader(URLConnection connection, Map<String, String> header) {
            if (header == null || header.isEmpty()) {
                return;
            }
            for (String key : header.keySet()) {
                connection.setRequestProperty(key, header.get(key));
            }
        }

        /**
         * setDoOutput must come before getOutputStream; an empty body skips both, so nothing is
         * sent. getBytes uses the platform default charset.
         */
        void flushRequestBody(URLConnection connection, String postBody) throws IOException {
            if (TextUtils.isEmpty(postBody)) return;

            connection.setDoOutput(true);
            OutputStream requestOutputStream = connection.getOutputStream();
            requestOutputStream.write(postBody.getBytes());
            requestOutputStream.flush();
            requestOutputStream.close();
        }

        void flushRequestBody(URLConnection connection, Map<String, Object> body) throws IOException {
            if (body == null || body.isEmpty()) return;

            // The map is serialized with org.json, e.g. {a=1} is written as {"a":1}.
            JSONObject jsonObject = new JSONObject(body);
            connection.setDoOutput(true);
            OutputStream requestOutputStream = connection.getOutputStream();
            requestOutputStream.write(jsonObject.toString().getBytes());
            requestOutputStream.flush();
            requestOutputStream.close();
        }

        /**
         * The stream is closed in finally even if decoding fails; lines are joined without
         * separators.
         */
        String getResponseContent(URLConnection connection) throws IOException {
            InputStream stream = connection.getInputStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, request.getCharsetName()));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                return stringBuilder.toString();
            } finally {
                stream.close();
            }
        }

        /**
         * Follows the same steps as getHttpURLConnectionResponse but always writes
         * request.getPutData() as the body and never uses the custom SSL setup.
         */
        Response putRequest() throws Exception {
            URL url = new URL(request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(request.getMethod());
            conn.setUseCaches(request.isUseCache());
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            //set header
            addHeader(conn, request.getHeader());
            conn.setRequestMethod(request.getMethod());
            conn.setDoOutput(true);
            OutputStream responseOutputStream = conn.getOutputStream();
            responseOutputStream.write(request.getPutData());
            responseOutputStream.close();
            // Same status split as the shared path: 400 and up reads the error stream into
            // message, otherwise content and reason phrase are filled.
            com.wellevex.network.Response response = new com.wellevex.network.Response();
            response.setCode(conn.getResponseCode());
            if (response.getCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream errorStream = conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } finally {
                    reader.close();
                }
                response.setMessage(stringBuilder.toString());
            } else {
                response.setContent(getResponseContent(conn));
                response.setMessage(conn.getResponseMessage());
            }
            return response;
        }
    }
}
