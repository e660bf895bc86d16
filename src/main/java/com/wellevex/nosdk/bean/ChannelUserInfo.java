/*
 * Mutable holder of one linked channel's id, platform, user id and name; strings start empty and
 * the id at zero.
 */
package com.wellevex.nosdk.bean;

/**
 * The account of one linked channel (Facebook, Google, ...).
 */
public class ChannelUserInfo {
    private int channelId;
    /**
     * Setters accept null, so the empty-string defaults hold only until a setter is called.
     */
    private String platform = "";
    private String userId = "";
    private String userName = "";

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
