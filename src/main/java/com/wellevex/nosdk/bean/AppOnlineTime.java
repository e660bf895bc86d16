/*
 * Plain holder of an account id, an online-time count and a channel number, built empty or with
 * all three at once; no value is checked.
 */
package com.wellevex.nosdk.bean;

/**
 * The seconds an account has been online since the last report.
 */
public class AppOnlineTime {
    /**
     * Null until set; unlike most beans here it has no empty-string default.
     */
    private String accountId;
    private int onlineTime;
    private int channel;

    public AppOnlineTime() {
    }

    public AppOnlineTime(String accountId, int onlineTime, int channel) {
        this.accountId = accountId;
        this.onlineTime = onlineTime;
        this.channel = channel;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(int onlineTime) {
        this.onlineTime = onlineTime;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
