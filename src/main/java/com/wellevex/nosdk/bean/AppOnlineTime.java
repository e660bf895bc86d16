package com.wellevex.nosdk.bean;

/**
 * The seconds an account has been online since the last report.
 */
public class AppOnlineTime {
    private String accountId;
    private int onlineTime;
    private int loginChannel;

    public AppOnlineTime() {
    }

    public AppOnlineTime(String accountId, int onlineTime, int loginChannel) {
        this.accountId = accountId;
        this.onlineTime = onlineTime;
        this.loginChannel = loginChannel;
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

    public int getLoginChannel() {
        return loginChannel;
    }

    public void setLoginChannel(int loginChannel) {
        this.loginChannel = loginChannel;
    }
}
