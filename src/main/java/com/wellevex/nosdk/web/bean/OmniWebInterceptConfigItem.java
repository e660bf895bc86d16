package com.wellevex.nosdk.web.bean;

/**
 * One rule of an OmniWeb page's intercept config (JSON array, read by fastjson): on a navigation to
 * url, redirect to redirect_url, or hand the page's static or dynamic data to the game.
 */
public class OmniWebInterceptConfigItem {
    private String action;
    private String url = "";
    private String redirect_url = "";

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRedirect_url() {
        return redirect_url;
    }

    public void setRedirect_url(String redirect_url) {
        this.redirect_url = redirect_url;
    }
}
