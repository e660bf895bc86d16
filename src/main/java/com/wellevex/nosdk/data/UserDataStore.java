package com.wellevex.nosdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.wellevex.common.provider.OmniCommonToolInitProvider;
import com.wellevex.common.utils.SpUtils;
import com.wellevex.nosdk.bean.AgeGateItem;
import com.wellevex.nosdk.bean.AppOnlineTime;
import com.wellevex.nosdk.bean.GameLanguage;
import com.wellevex.nosdk.bean.User;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The one store of the SDK's user state: the logged-in user and token, the channel account, the guest id, the age
 * gate, the language, the init config, the device ids, the location and the deep-link state. Every value is written
 * through to the app's shared preferences, so a new instance (a restart) reads back what was set.
 */
public class UserDataStore {
    private static final String PREFS = "nosdk_user_data";

    public static final UserDataStore instance = new UserDataStore();

    private User user;

    public static UserDataStore getInstance() {
        return instance;
    }

    public static UserDataStore get() {
        return instance;
    }

    private SharedPreferences prefs() {
        Context context = OmniCommonToolInitProvider.getAppContext();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String str(String key) {
        return prefs().getString(key, "");
    }

    private void put(String key, String value) {
        prefs().edit().putString(key, value == null ? "" : value).apply();
    }

    /** Waits until every value set so far is on disk. */
    public void commit() {
        prefs().edit().commit();
    }

    // The logged-in user.
    public void setUser(User user) {
        this.user = user;
        put("user", user == null ? "" : JSON.toJSONString(user));
    }

    public User getUser() {
        if (user == null) {
            String json = str("user");
            user = TextUtils.isEmpty(json) ? null : JSON.parseObject(json, User.class);
        }
        return user;
    }

    public User getCurrentUser() {
        return getUser();
    }

    public User currentUser() {
        return getUser();
    }

    public User getLoginUser() {
        return getUser();
    }

    public void setToken(String token) {
        put("token", token);
    }

    public String getToken() {
        return str("token");
    }

    /** The session is the login token. */
    public String getSessionId() {
        return getToken();
    }

    public void setLoginChannel(int channel) {
        prefs().edit().putInt("login_channel", channel).apply();
    }

    public int getLoginChannel() {
        return prefs().getInt("login_channel", -1);
    }

    /** The channel of the last login, kept after logout. */
    public int getLastLoginChannelId() {
        return getLoginChannel();
    }

    /** A logout ends the saved session and its user: the next login starts without its token (the channel stays). */
    public void setLogout(boolean logout) {
        prefs().edit().putBoolean("logout", logout).apply();
        if (logout) {
            setToken("");
            setUser(null);
        }
    }

    public boolean getLogoutStatus() {
        return prefs().getBoolean("logout", false);
    }

    public void setAccountId(String accountId) {
        put("account_id", accountId);
    }

    public String getSavedAccountId() {
        return str("account_id");
    }

    public String getUserId() {
        return getSavedAccountId();
    }

    public void setGlobalId(String globalId) {
        put("global_id", globalId);
    }

    // The account of the login channel.
    public void setChannelUserName(String value) {
        put("channel_user_name", value);
    }

    public String getChannelUserName() {
        return str("channel_user_name");
    }

    public void setChannelUserFirstName(String value) {
        put("channel_user_first_name", value);
    }

    public String getChannelUserFirstName() {
        return str("channel_user_first_name");
    }

    public void setChannelUserLastName(String value) {
        put("channel_user_last_name", value);
    }

    public String getChannelUserLastName() {
        return str("channel_user_last_name");
    }

    public void setChannelUserIconUrl(String value) {
        put("channel_user_icon_url", value);
    }

    public String getChannelUserIconUrl() {
        return str("channel_user_icon_url");
    }

    public void setChannelUserId(String value) {
        put("channel_user_id", value);
    }

    public String getChannelUserId() {
        return str("channel_user_id");
    }

    public void setChannelUserAccount(String value) {
        put("channel_user_account", value);
    }

    public String getChannelUserAccount() {
        return str("channel_user_account");
    }

    // Guest login.
    public String getGuestId() {
        return str("guest_id");
    }

    public void setGuestId(String guestId) {
        put("guest_id", guestId);
    }

    /** Kept as soon as a guest id is made, so a retry reuses it. */
    public void cacheGuestId(String guestId) {
        setGuestId(guestId);
    }

    /** Kept once the server accepted the guest id. */
    public void saveGuestId(String guestId) {
        setGuestId(guestId);
    }

    public void setGuestAccountId(String accountId) {
        put("guest_account_id", accountId);
    }

    // Age gate.
    public AgeGateItem getAgeGateItem() {
        String json = str("age_gate_item");
        try {
            return TextUtils.isEmpty(json) ? null : AgeGateItem.fromJson(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public void setAgeGateItem(AgeGateItem item) {
        put("age_gate_item", item == null ? "" : item.toJson().toString());
    }

    public void saveAgeGateItem(AgeGateItem item) {
        setAgeGateItem(item);
    }

    /** Whether the age of this account already reached the server. */
    public boolean hasUploadedAgeState(String accountId) {
        return prefs().getBoolean("age_uploaded_" + accountId, false);
    }

    public void setUploadedAgeState(String accountId) {
        prefs().edit().putBoolean("age_uploaded_" + accountId, true).apply();
    }

    // Language.
    public GameLanguage getGameLanguage() {
        try {
            return GameLanguage.valueOf(str("game_language"));
        } catch (IllegalArgumentException e) {
            return GameLanguage.SYSTEM;
        }
    }

    public void setGameLanguage(GameLanguage language) {
        put("game_language", language == null ? "" : language.name());
    }

    // Init.
    /** Whether init has ever succeeded on this device. */
    public boolean hasLaunchedBefore() {
        return !TextUtils.isEmpty(getInitConfig());
    }

    public void saveInitConfig(String config) {
        put("init_config", config);
    }

    /** The last init config the server sent, used when init fails. */
    public String getInitConfig() {
        return str("init_config");
    }

    public String getInitResult() {
        return getInitConfig();
    }

    // Location from the geo-ip lookup.
    public void setCountry(String value) {
        put("country", value);
    }

    public String getCountry() {
        return str("country");
    }

    public void setCity(String value) {
        put("city", value);
    }

    public String getCity() {
        return str("city");
    }

    public void setSubdivision(String value) {
        put("subdivision", value);
    }

    public String getSubdivision() {
        return str("subdivision");
    }

    public String getState() {
        return getSubdivision();
    }

    // Device and install ids.
    /** The device id that UDIDUtils keeps. */
    public String getUdid() {
        return SpUtils.getString(OmniCommonToolInitProvider.getAppContext(), "udid");
    }

    public void saveAdvertisingId(String id) {
        put("advertising_id", id);
    }

    public String getAdvertisingId() {
        return str("advertising_id");
    }

    public void saveAppInstanceId(String id) {
        put("app_instance_id", id);
    }

    public String getAppInstanceId() {
        return str("app_instance_id");
    }

    public String getFirebaseAppInstanceId() {
        return getAppInstanceId();
    }

    public void setAppsFlyerUid(String uid) {
        put("apps_flyer_uid", uid);
    }

    public String getAppsFlyerUid() {
        return str("apps_flyer_uid");
    }

    // Deep links.
    /** The link id sent with logins: the link the app was opened with. */
    public String getLinkId() {
        return str("omni_link_id");
    }

    public void setOmniLinkId(String linkId) {
        put("omni_link_id", linkId);
    }

    public String getCurrentLinkID() {
        return str("current_link_id");
    }

    public void setCurrentLinkID(String linkId) {
        put("current_link_id", linkId);
    }

    public String getCachedDeepLinkData() {
        return str("cached_deep_link_data");
    }

    public void setCachedDeepLinkData(String data) {
        put("cached_deep_link_data", data);
    }

    public String getFirstInstallLinkData() {
        return str("first_install_link_data");
    }

    public void setFirstInstallLinkData(String data) {
        put("first_install_link_data", data);
    }

    public String getPendingLinkID() {
        return str("pending_link_id");
    }

    public void setPendingLinkID(String value) {
        put("pending_link_id", value);
    }

    public String getPendingLinkOpenType() {
        return str("pending_link_open_type");
    }

    public void setPendingLinkOpenType(String value) {
        put("pending_link_open_type", value);
    }

    public String getPendingLinkType() {
        return str("pending_link_type");
    }

    public void setPendingLinkType(String value) {
        put("pending_link_type", value);
    }

    // Facebook app request ids.
    public Set<String> getRequestIds() {
        return new HashSet<>(prefs().getStringSet("request_ids", new HashSet<>()));
    }

    public void saveRequestIds(Set<String> ids) {
        prefs().edit().putStringSet("request_ids", ids).apply();
    }

    // Online time.
    /** Seconds the app has been in the foreground since the last report. */
    public int getActiveTime() {
        return prefs().getInt("active_time", 0);
    }

    public void setActiveTime(int time) {
        prefs().edit().putInt("active_time", time).apply();
    }

    /** The logged-in account's online seconds since the last report. */
    public AppOnlineTime getAppOnlineTime() {
        String json = str("app_online_time");
        return TextUtils.isEmpty(json) ? new AppOnlineTime("", 0, -1) : JSON.parseObject(json, AppOnlineTime.class);
    }

    public void setAppOnlineTime(AppOnlineTime time) {
        put("app_online_time", JSON.toJSONString(time));
    }

    /** Drops the online-time record once it has been reported. */
    public void clear() {
        prefs().edit().remove("app_online_time").apply();
    }

    /** The session the recommended-games list is asked with. */
    public String getGamesListParam() {
        return getToken();
    }
}
