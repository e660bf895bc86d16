/*
 * Holds an account's identifiers, token, login channel code, third-party profile fields and
 * privacy text as plain mutable fields with getters and setters. The only derived value is the age
 * type, which is looked up in the shared UserDataStore singleton at call time rather than stored
 * here. toString prints all twelve fields.
 */
package com.wellevex.nosdk.bean;

public class User {
    /**
     * Integer codes named for login channels; they are not contiguous, and nothing in this class
     * checks that loginChannel holds one of them.
     */
    public static final int LOGIN_GUEST = 0;
    public static final int LOGIN_FACE_BOOK = 1;
    public static final int LOGIN_WELLEVEX163 = 2;
    public static final int LOGIN_GOOGLE_PLAY = 5;
    public static final int LOGIN_LINE = 15;
    public static final int LOGIN_SNAP_CHAT = 9;

    /**
     * These four start as null, unlike the channel fields below, which start as the empty string
     * so their getters return "" until set.
     */
    private String accountId;
    private String globalId;
    private String userName;
    private String token;

    /**
     * 登陆的账户类型
     */
    private int loginChannel;

    /**
     * 第三方账号昵称
     */
    private String channelUserName = "";

    /**
     * 第三方账号头像连接
     */
    private String channelUserIconUrl = "";

    /**
     * 第三方账号nameFirst
     */
    private String channelUserFirstName = "";

    /**
     * 第三方账号nameLast
     */
    private String channelUserLastName = "";


    /**
     * 第三方账号ID
     */
    private String channelUserId = "";

    /**
     * 第三方账号登陆邮箱
     */
    private String channelUserAccount = "";

    /**
     * Defaults to the empty string like the channel fields.
     */
    private String privacyInfo = "";

    public String getAccountId() {
        return accountId;
    }

    public String getChannelUserAccount() {
        return channelUserAccount;
    }

    public String getChannelUserFirstName() {
        return channelUserFirstName;
    }

    public String getChannelUserIconUrl() {
        return channelUserIconUrl;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getChannelUserLastName() {
        return channelUserLastName;
    }

    public String getChannelUserName() {
        return channelUserName;
    }

    public String getGlobalId() {
        return globalId;
    }

    public int getLoginChannel() {
        return loginChannel;
    }

    public String getPrivacyInfo() {
        return privacyInfo;
    }

    public String getToken() {
        return token;
    }

    /**
     * Not backed by a field: each call reads the current AgeGateItem from UserDataStore, so the
     * result can change without this User changing. Returns -1 when no item is stored, otherwise
     * whatever getType reports.
     */
    public int getUserAgeType() {
        AgeGateItem ageGateItem = com.wellevex.nosdk.data.UserDataStore.getInstance().getAgeGateItem();
        if (ageGateItem != null) {
            return ageGateItem.getType();
        }
        return -1;
    }

    public String getUserName() {
        return userName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setChannelUserAccount(String channelUserAccount) {
        this.channelUserAccount = channelUserAccount;
    }

    public void setChannelUserFirstName(String channelUserFirstName) {
        this.channelUserFirstName = channelUserFirstName;
    }

    public void setChannelUserIconUrl(String channelUserIconUrl) {
        this.channelUserIconUrl = channelUserIconUrl;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public void setChannelUserLastName(String channelUserLastName) {
        this.channelUserLastName = channelUserLastName;
    }

    public void setChannelUserName(String channelUserName) {
        this.channelUserName = channelUserName;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    /**
     * Any int is accepted; the value is not checked against the LOGIN_ constants.
     */
    public void setLoginChannel(int loginChannel) {
        this.loginChannel = loginChannel;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPrivacyInfo(String privacyInfo) {
        this.privacyInfo = privacyInfo;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * String fields are wrapped in single quotes, so a null one prints as 'null'; loginChannel is
     * printed as its raw number.
     */
    @Override
    public String toString() {
        return "User{" +
                "accountId='" + accountId + '\'' +
                ", globalId='" + globalId + '\'' +
                ", userName='" + userName + '\'' +
                ", token='" + token + '\'' +
                ", loginChannel=" + loginChannel +
                ", channelUserName='" + channelUserName + '\'' +
                ", channelUserIconUrl='" + channelUserIconUrl + '\'' +
                ", channelUserFirstName='" + channelUserFirstName + '\'' +
                ", channelUserLastName='" + channelUserLastName + '\'' +
                ", channelUserId='" + channelUserId + '\'' +
                ", channelUserAccount='" + channelUserAccount + '\'' +
                ", privacyInfo='" + privacyInfo + '\'' +
                '}';
    }
}
