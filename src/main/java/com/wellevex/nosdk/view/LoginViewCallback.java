/*
 * Callback contract through which a login view reports a code by type, action results, failures, a
 * successful login with channel user data keyed by integer, and a loaded user, channel list or
 * channel user map.
 */
package com.wellevex.nosdk.view;

import com.wellevex.nosdk.bean.ChannelItem;
import com.wellevex.nosdk.bean.ChannelLoginData;
import com.wellevex.nosdk.bean.ChannelUserInfo;
import com.wellevex.nosdk.bean.User;

import java.util.List;
import java.util.Map;

public interface LoginViewCallback {

    void onCode(int type);

    public void onResult(int code, int action, String msg);

    public void onFailure(int code, String msg);

    public void onLoginSuccess(int type, Map<Integer, ChannelUserInfo> channelUsers, ChannelLoginData channelLoginData);

    void onUserLoaded(User user);

    void onChannelsLoaded(List<ChannelItem> channels);

    void onChannelUsersLoaded(Map<Integer, ChannelUserInfo> channelUsers);
}
