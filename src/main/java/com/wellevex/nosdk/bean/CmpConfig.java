/*
 * Has a getter and setter for every field, the shape fastjson uses to fill a bean by property
 * name. Fields the config lacks keep their defaults.
 */
package com.wellevex.nosdk.bean;

/**
 * The consent (CMP) settings of the init config, read by fastjson.
 */
public class CmpConfig {
    private int cmpSwitch;
    /**
     * The URLs are null, not empty, when absent, so check for null before use.
     */
    private String cmpPageUrl;
    private String cmpConsentPageUrl;
    private String cmpPreloadUrl;

    public int getCmpSwitch() {
        return cmpSwitch;
    }

    public void setCmpSwitch(int cmpSwitch) {
        this.cmpSwitch = cmpSwitch;
    }

    public String getCmpPageUrl() {
        return cmpPageUrl;
    }

    public void setCmpPageUrl(String cmpPageUrl) {
        this.cmpPageUrl = cmpPageUrl;
    }

    public String getCmpConsentPageUrl() {
        return cmpConsentPageUrl;
    }

    public void setCmpConsentPageUrl(String cmpConsentPageUrl) {
        this.cmpConsentPageUrl = cmpConsentPageUrl;
    }

    public String getCmpPreloadUrl() {
        return cmpPreloadUrl;
    }

    public void setCmpPreloadUrl(String cmpPreloadUrl) {
        this.cmpPreloadUrl = cmpPreloadUrl;
    }
}
