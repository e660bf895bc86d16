package com.wellevex.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request as RealCall sends it. GET puts body into the URL; POST sends postBody when it is set, else
 * the JSON of body; PUT sends putData.
 */
public class Request {
    /** Connect and read timeout, in milliseconds, of a request that names none. */
    public static final int defaultTimeout = 15000;

    private final String method;
    private String url;
    private final Map<String, String> header = new LinkedHashMap<>();
    private Map<String, Object> body;
    private String postBody;
    private byte[] putData;
    private int connectTimeout = defaultTimeout;
    private int readTimeout = defaultTimeout;
    private boolean ignoreSSLVerify;

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void addHeader(String key, String value) {
        header.put(key, value);
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            header.putAll(headers);
        }
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }

    public String getPostBody() {
        return postBody;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }

    public byte[] getPutData() {
        return putData;
    }

    public void setPutData(byte[] putData) {
        this.putData = putData;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** Sets both the connect and the read timeout, in milliseconds. */
    public void setTimeout(int timeout) {
        connectTimeout = timeout;
        readTimeout = timeout;
    }

    public boolean isIgnoreSSLVerify() {
        return ignoreSSLVerify;
    }

    public void setIgnoreSSLVerify(boolean ignoreSSLVerify) {
        this.ignoreSSLVerify = ignoreSSLVerify;
    }

    public boolean isUseCache() {
        return false;
    }

    public String getCharsetName() {
        return "UTF-8";
    }
}
