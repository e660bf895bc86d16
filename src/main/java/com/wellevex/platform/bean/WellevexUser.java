/*
 * Serializable holder for a user's code, id, name and account, with a readable toString. The
 * no-argument constructor leaves the code null and the other three fields empty. The two-argument
 * constructor sets code and id and leaves name and account empty.
 */
package com.wellevex.platform.bean;

import java.io.Serializable;

public class WellevexUser implements Serializable {

    public static final String TAG = "WellevexUser";
    private String jvCode;
    /**
     * These empty-string defaults keep the getters non-null unless a setter or constructor stores
     * null.
     */
    private String jvUserId = "";
    private String jvUserName = "";
    private String jvUserAccount = "";

    public WellevexUser() {
    }

    public String getJvCode() {
        return jvCode;
    }

    public String getJvUserAccount() {
        return jvUserAccount;
    }

    public String getJvUserId() {
        return jvUserId;
    }


    public String getJvUserName() {
        return jvUserName;
    }

    public void setJvCode(String jvCode) {
        this.jvCode = jvCode;
    }

    public void setJvUserAccount(String jvUserAccount) {
        this.jvUserAccount = jvUserAccount;
    }

    public void setJvUserId(String jvUserId) {
        this.jvUserId = jvUserId;
    }

    public void setJvUserName(String jvUserName) {
        this.jvUserName = jvUserName;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes.
        return "WellevexUser{" +
                "jvCode='" + jvCode + '\'' +
                ", jvUserId='" + jvUserId + '\'' +
                ", jvUserName='" + jvUserName + '\'' +
                ", jvUserAccount='" + jvUserAccount + '\'' +
                '}';
    }

    /**
     * The id is stored as given, so passing null replaces the empty default with null.
     */
    public WellevexUser(String jvCode, String jvUserId) {
        this.jvCode = jvCode;
        this.jvUserId = jvUserId;
    }
}
