/*
 * Tracks which login channels are linked to the signed-in account and links new ones.
 * loadLinkChannels asks the server for the account info and parses its channels array into a map
 * keyed by channel id. That map is cached in a static field shared by every instance. linkChannel
 * builds a login channel for the type, signs in with it, binds the channel user and token to the
 * account, then reloads the map. Most channels show their sign-in screens through a headless
 * fragment added to the activity. That fragment forwards results to whichever channel the latest
 * linkChannel call created.
 */
package com.wellevex.nosdk.manager;

import android.app.Activity;

import com.wellevex.common.tool.DelegateFragment;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.bean.ChannelLoginData;
import com.wellevex.nosdk.bean.ChannelUserInfo;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.LoginChannel;
import com.wellevex.nosdk.channel.login.impl.FacebookLoginChannel;
import com.wellevex.nosdk.channel.login.impl.GooglePlayLoginDispatcher;
import com.wellevex.nosdk.channel.login.impl.SnapChatLogin;
import com.wellevex.nosdk.channel.login.impl.WellevexLoginChannel;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.nosdk.net.SdkApiRequests;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The login channels linked to the player's account: loads them from the SDK server (/login/account/info), and
 * links one more by logging in with that channel and binding it to the account (/login/account/bind).
 */
public class ChannelManager {
    /** Set once a login has succeeded in this process. */
    public static boolean hasLoggedIn = false;
    /**
     * Null until a load succeeds. Each refresh replaces the map rather than merging into it.
     */
    private static Map<Integer, ChannelUserInfo> loadedLinkChannels;

    public interface LinkChannelListener {
        void onSuccess(Map<Integer, ChannelUserInfo> linkChannels);

        void onFailure(int code, String msg);
    }

    private final Activity activity;
    /**
     * Created on first use by delegateFragment and reused for every later link made through this
     * manager.
     */
    private DelegateFragment fragment;
    /**
     * Activity results go to this field as it stands when they arrive, so a newer linkChannel call
     * takes them over.
     */
    private LoginChannel linkingChannel;

    public ChannelManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always asks the server and never answers from the cached map.
     */
    public void getLinkChannelUserInfo(LinkChannelListener listener) {
        loadLinkChannels(listener, true);
    }

    /**
     * The linked channels of the current user; without refresh, the ones loaded last when there are any.
     */
    public void loadLinkChannels(final LinkChannelListener listener, boolean refresh) {
        // Without a stored user there is no token to send, so the call fails at once with
        // ERROR_REQUIRE_LOGIN and makes no request.
        User user = UserDataStore.getInstance().getUser();
        if (user == null) {
            listener.onFailure(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.");
            return;
        }
        // The cache is used only when refresh is false and an earlier load succeeded. An empty map
        // still counts as loaded.
        if (!refresh && loadedLinkChannels != null) {
            listener.onSuccess(loadedLinkChannels);
            return;
        }
        SdkApiRequests.getAccountInfo(user.getToken(), new SdkApiRequests.ResultCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                // The map is cached before the listener is told. A listener that then loads again
                // with refresh false gets this same map.
                loadedLinkChannels = parseLinkChannels(data);
                listener.onSuccess(loadedLinkChannels);
            }

            @Override
            public void onFailure(int status, String msg) {
                // A failed request keeps the earlier cached map.
                listener.onFailure(status, msg);
            }
        });
    }

    /**
     * Logs in with the channel, binds that login to the current account, then reports the account's linked
     * channels. A failure reports the channel id first, then the code (2: the login is another account's).
     */
    public void linkChannel(final ChannelType type, final OnLinkChannelListener listener) {
        final int channelId = type.getChannelId();
        final User user = UserDataStore.getInstance().getUser();
        if (user == null) {
            listener.onFailure(channelId, SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.");
            return;
        }
        // Each call makes a new channel object and replaces the previous one, even if that one is
        // still waiting for a result.
        linkingChannel = createChannel(type);
        // Null means createChannel has no case for the type or GameConfig has that login switched
        // off.
        if (linkingChannel == null) {
            listener.onFailure(channelId, SDK_CALLBACK_CODES.INTERNAL_ERROR, "The channel can't be linked.");
            return;
        }
        linkingChannel.setLoginResultCallback(new LoginChannel.LoginResultCallback() {
            @Override
            public void onLoginFailure(ChannelType channelType, int errorCode, String errorMessage) {
                listener.onFailure(channelId, errorCode, errorMessage);
            }

            @Override
            public void onLoginSuccess(ChannelType channelType, Map<String, Object> authData) {
                // Absent auth keys become empty strings, so the bind request always gets a user id
                // and a token string, possibly empty.
                final ChannelLoginData loginData = toLoginData(channelId, authData);
                SdkApiRequests.bindAccount(user.getToken(), channelId, loginData.getChannelUserId(),
                        loginData.getChannelLoginToken(), new SdkApiRequests.ResultCallback() {
                            @Override
                            public void onSuccess2(JSONObject data) {
                                // After a bind succeeds, the list is reloaded from the server. If
                                // the reload fails, the link still reports success, with a null
                                // map and the login data.
                                loadLinkChannels(new LinkChannelListener() {
                                    @Override
                                    public void onSuccess(Map<Integer, ChannelUserInfo> linkChannels) {
                                        listener.onSuccess(channelId, linkChannels, loginData);
                                    }

                                    @Override
                                    public void onFailure(int code, String msg) {
                                        LogUtils.e("The channel is linked, loading the linked channels failed: " + msg);
                                        listener.onSuccess(channelId, null, loginData);
                                    }
                                }, true);
                            }

                            @Override
                            public void onFailure(int status, String msg) {
                                // A bind failure passes the server's status through unchanged as
                                // the code, after the channel id.
                                listener.onFailure(channelId, status, msg);
                            }
                        });
            }
        });
    }

    private LoginChannel createChannel(ChannelType type) {
        // Facebook, Google Play and Wellevex 163 get the delegate fragment. Snapchat gets the
        // activity itself, so its results do not pass through that fragment.
        switch (type) {
            case LOGIN_FACE_BOOK:
                return GameConfig.INSTANCE.isEnableFacebookLogin() ? new FacebookLoginChannel(delegateFragment()) : null;
            case LOGIN_GOOGLE_PLAY:
                return GameConfig.INSTANCE.isEnableGoogleLogin() ? new GooglePlayLoginDispatcher(delegateFragment()) : null;
            case LOGIN_WELLEVEX_163:
                return GameConfig.INSTANCE.isEnableWellevex163Login() ? new WellevexLoginChannel(delegateFragment()) : null;
            case LOGIN_SNAP_CHAT:
                return GameConfig.INSTANCE.isEnableSnapChatLogin() ? new SnapChatLogin(activity) : null;
            default:
                return null;
        }
    }

    /** The channels' sign-in screens answer to this fragment, which hands the results on to the linking channel. */
    @SuppressWarnings("deprecation")
    private DelegateFragment delegateFragment() {
        if (fragment == null) {
            fragment = new DelegateFragment();
            // Results for a Snapchat channel, or when no channel is linking, reach none of the
            // three branches and are dropped.
            fragment.setOnActivityResultListener((requestCode, resultCode, data) -> {
                if (linkingChannel instanceof FacebookLoginChannel) {
                    ((FacebookLoginChannel) linkingChannel).onActivityResult(requestCode, resultCode, data);
                } else if (linkingChannel instanceof GooglePlayLoginDispatcher) {
                    ((GooglePlayLoginDispatcher) linkingChannel).onActivityResult(requestCode, resultCode, data);
                } else if (linkingChannel instanceof WellevexLoginChannel) {
                    ((WellevexLoginChannel) linkingChannel).onActivityResult(requestCode, resultCode, data);
                }
                // The listener is a Kotlin function type, so the Java lambda has to return Unit.
                return kotlin.Unit.INSTANCE;
            });
            // The fragment is added with no view, under a fixed tag. commitAllowingStateLoss lets
            // this run after the activity has saved its state. executePendingTransactions attaches
            // the fragment before the channel gets it.
            activity.getFragmentManager().beginTransaction().add(fragment, "link-channel-fragment").commitAllowingStateLoss();
            activity.getFragmentManager().executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Missing keys become empty strings; other values become their toString text.
     */
    private static ChannelLoginData toLoginData(int channelId, Map<String, Object> authData) {
        ChannelLoginData data = new ChannelLoginData();
        data.setChannelId(channelId);
        data.setChannelUserId(text(authData.get("user_id")));
        data.setChannelLoginToken(text(authData.get("token")));
        data.setChannelUserName(text(authData.get("user_name")));
        data.setChannelUserIconUrl(text(authData.get("user_icon_url")));
        data.setChannelUserFirstName(text(authData.get("user_first_name")));
        data.setChannelUserLastName(text(authData.get("user_last_name")));
        return data;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The server lists each linked channel as {channelID, platform, sdkUid, userName} under "channels". */
    private static Map<Integer, ChannelUserInfo> parseLinkChannels(JSONObject data) {
        Map<Integer, ChannelUserInfo> linkChannels = new HashMap<>();
        // A null payload, or a missing or non-array "channels", gives an empty map. Array entries
        // that are not objects are skipped.
        JSONArray channels = data == null ? null : data.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject item = channels.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ChannelUserInfo info = new ChannelUserInfo();
            // A missing field reads as 0 or an empty string. Two entries with the same channelID
            // keep only the later one, since the map is keyed by channel id.
            info.setChannelId(item.optInt("channelID"));
            info.setPlatform(item.optString("platform"));
            info.setUserId(item.optString("sdkUid"));
            info.setUserName(item.optString("userName"));
            linkChannels.put(info.getChannelId(), info);
        }
        return linkChannels;
    }
}
