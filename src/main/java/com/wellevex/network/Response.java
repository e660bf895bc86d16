package com.wellevex.network;

/**
 * What the server answered: the HTTP code, the status message (or the error body for a code other than 200)
 * and the body read for 200.
 */
public class Response {
    private int code;
    private String message;
    private String content;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
