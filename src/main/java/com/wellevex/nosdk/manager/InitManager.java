/*
 * Runs SDK startup: it gets a device ID, requests the init config from the server, copies the
 * config's fields into the shared config store, and then reports to the game's InitCallback.
 * init() first stores a ConfigCallback in the callback field. requestConfig() runs only from
 * inside the UDID callback and dereferences that field, so it must not run before init(). A failed
 * request falls back to the last cached config; with none cached it retries up to three times
 * before the failure reaches the game. Separately, a geo-IP lookup saves country, city and
 * subdivision and adds them as BI common parameters.
 */
package com.wellevex.nosdk.manager;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.wellevex.common.utils.ClassCheckUtils;
import com.wellevex.common.utils.GlobalDataManager;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.UDIDUtils;
import com.wellevex.nosdk.bean.AgeGateItem;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.analytics.BiLogger;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.cmp.CmpManager;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.config.SdkConfigStore;
import com.wellevex.nosdk.constants.ErrorCodes;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger;
import com.wellevex.nosdk.net.SdkApiRequests;
import com.wellevex.nosdk.utils.DebugOverlay;

import org.json.JSONException;
import org.json.JSONObject;

public class InitManager {

    /**
     * Retries made in the current init attempt. It is reset to 0 inside the UDID callback just
     * before the first request.
     */
    private int retryCount;

    /**
     * Internal link between the raw server result and the game-facing InitCallback. init() builds
     * the instance held in the callback field.
     */
    interface ConfigCallback {

        void onConfigLoaded(JSONObject config);

        void onFailure(int code, String message);
    }

    public interface InitCallback {

        void onSuccess();

        void onFailure(int code, String message);
    }

    /**
     * Assigned by init(). Both result branches of requestConfig() call through it, so
     * requestConfig() must only run after init() has set it.
     */
    private ConfigCallback callback;

    private void requestConfig() {
        // The first argument is true when the user store reports no earlier launch.
        SdkApiRequests.init(!UserDataStore.getInstance().hasLaunchedBefore(), new SdkApiRequests.ResultCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                LogUtils.d("初始化成功：" + data);
                // A null body is treated as an empty config, so the code below can call methods on
                // it and every option falls back to its default.
                if (data == null) {
                    data = new JSONObject();
                }
                // Caching the successful response lets a later failed request still finish init
                // from this copy.
                UserDataStore.getInstance().saveInitConfig(data.toString());
                callback.onConfigLoaded(data);
            }

            @Override
            public void onFailure(int code, String msg) {
                // A config cached by an earlier successful init counts as success. Only a cached
                // string that fails to parse becomes a failure, and it is reported with the
                // request's own code and message.
                String configStr = UserDataStore.getInstance().getInitConfig();
                if (!TextUtils.isEmpty(configStr)) {
                    LogUtils.d("存在之前的配置：" + configStr);
                    try {
                        JSONObject config = new JSONObject(configStr);
                        callback.onConfigLoaded(config);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(code, msg);
                    }
                } else {
                    // With nothing cached, retries run at once with no delay. retryCount goes 1,
                    // 2, 3, so the game sees the failure after the fourth failed request.
                    if (retryCount < 3) {
                        retryCount++;
                        LogUtils.d("重试初始化：第" + retryCount + "次");
                        requestConfig();
                    } else {
                        LogUtils.d("初始化失败，且已经重试了3次，回调给游戏");
                        callback.onFailure(code, msg);
                    }
                }
            }
        });
    }

    /**
     * The geo-IP request below starts as soon as getUDID has been called and does not use the
     * device ID.
     */
    public void init(Activity activity, final InitCallback callback) {
        this.callback = new ConfigCallback() {
            @Override
            public void onConfigLoaded(JSONObject config) {
                LogUtils.d("初始化成功，返回的配置：" + config.toString(), true);
                SdkConfigStore store = SdkConfigStore.INSTANCE;
                // Missing keys take the opt defaults: 0 or "" unless a default is given. An empty
                // config therefore leaves the guest-logout and deep-link switches at 1 and the
                // other int switches at 0.
                store.setGamesSwitch(config.optInt("gamesSwitch"));
                store.initLoginChannels(config.optJSONArray("loginChannels"));
                store.setAgeGateItems(AgeGateItem.formatList(config.optJSONArray("ageInfo")));
                store.setLoginMode(LoginMode.fromValue(config.optInt("loginType")));
                store.setGuestLogoutSwitch(config.optInt("guestLogoutSwitch", 1));
                store.setDeepLinkSwitch(config.optInt("deepLinkSwitch", 1));
                store.setLawRegion(config.optInt("lawRegion", 0));
                store.setDoNotSellSwitch(config.optInt("doNotSellSwitch", 0));
                store.setDeleteSwitch(config.optInt("deleteSwitch", 0));
                store.setGroup(config.optString("group"));
                store.setTransferAccountSwitch(config.optInt("transferAccountSwitch", 0));
                store.setPayModeFlag(config.optInt("whitelist", 0));
                // The whitelist value is mirrored into global data as a boolean, and only the
                // value 1 turns it on.
                GlobalDataManager.setWhitelist(store.getPayModeFlag() == 1);
                store.setServerVersion(config.optString("serverVersion"));
                store.setWebStoreAuthSwitch(config.optInt("webStoreAuthSwitch", 0));
                store.initPaymentConfig(config.optJSONObject("webPay"));
                store.parseCmpConfig(config.optString("cmp"));

                // All store fields are set before this point; checkChannelLibraries reads the
                // loginChannels filled in above.
                CmpManager.preloadCmpWeb(activity);
                // AppsFlyer, held at the start until the region is known, starts now outside GDPR.
                AppsFlyerLogger.initAppsFlyerIfNeeded(activity);
                // 检查游戏是否引入渠道登录需要的库
                checkChannelLibraries();

                // The game hears of success only after the store and the per-channel login flags
                // are final.
                callback.onSuccess();
                DebugOverlay.logServerInitConfig();
            }

            @Override
            public void onFailure(int code, String msg) {
                LogUtils.e("初始化失败：" + ErrorCodes.formatError(code, msg));
                callback.onFailure(code, msg);
            }
        };

        UDIDUtils.getUDID(activity, adId -> {
            // The ID is added as a common parameter before sdk_init is logged, so that event
            // already carries it.
            BiLogger.addCommonParam("udid", adId);
            BiLogger.logSdkStep("sdk_init");

            LogUtils.d("adId = " + adId);

            // Resetting here gives each init() call its own three retries.
            retryCount = 0;
            requestConfig();
            return null;
        });

        // 存储ip数据
        SdkApiRequests.getGeoIpDetail(new SdkApiRequests.ResultCallback() {
            @Override
            public void onSuccess2(JSONObject data) {
                // Location is saved only when country is non-empty; city and subdivision are then
                // saved even if they are empty.
                if (data != null) {
                    LogUtils.d("获取ip数据成功：" + data);
                    String country = data.optString("country");
                    if (!TextUtils.isEmpty(country)) {
                        String city = data.optString("city");
                        String state = data.optString("subdivision");
                        UserDataStore.getInstance().setCountry(country);
                        UserDataStore.getInstance().setCity(city);
                        UserDataStore.getInstance().setSubdivision(state);

                        // 添加BI公共参数
                        BiLogger.addCommonParam("country", country);
                        BiLogger.addCommonParam("city", city);
                        BiLogger.addCommonParam("state", state);
                    }
                }
            }

            // A geo-IP failure is ignored and does not affect the init result.
            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    /**
     * For each of the four channels that is enabled both in the game config and in the server's
     * loginChannels, keeps the channel on only if its library class is found at runtime. A channel
     * turned off on either side is left as it is.
     */
    private void checkChannelLibraries() {
        GameConfig gameConfig = GameConfig.INSTANCE;
        if (gameConfig.isEnableWellevex163Login() && SdkConfigStore.INSTANCE.getLoginChannels().contains(ChannelType.LOGIN_WELLEVEX_163)) {
            LogUtils.d("Config file is open wellevex163 login, and the sdk server config is open wellevex163 login, check whether the wellevexLib is exist.");
            gameConfig.setEnableWellevex163Login(ClassCheckUtils.classIsExist("com.wellevex.platform.WellevexLoginManager"));
        }

        if (gameConfig.isEnableGoogleLogin() && SdkConfigStore.INSTANCE.getLoginChannels().contains(ChannelType.LOGIN_GOOGLE_PLAY)) {
            LogUtils.d("Config file is open google login, and the sdk server config is open google login, check whether the googleLib is exist.");
            // Below API 21 an older sign-in class is checked; from API 21 on, a class from the
            // newer identity library is checked instead.
            if (Build.VERSION.SDK_INT < 21) {
                gameConfig.setEnableGoogleLogin(ClassCheckUtils.classIsExist("com.google.android.gms.auth.api.signin.GoogleSignIn"));
            } else {
                gameConfig.setEnableGoogleLogin(ClassCheckUtils.classIsExist("com.google.android.libraries.identity.googleid.GetGoogleIdOption"));
            }
        }

        if (gameConfig.isEnableFacebookLogin() && SdkConfigStore.INSTANCE.getLoginChannels().contains(ChannelType.LOGIN_FACE_BOOK)) {
            LogUtils.d("Config file is open facebook login, and the sdk server config is open facebook login, check whether the facebookLib is exist.");
            gameConfig.setEnableFacebookLogin(ClassCheckUtils.classIsExist("com.facebook.login.LoginManager"));
        }

        if (gameConfig.isEnableSnapChatLogin() && SdkConfigStore.INSTANCE.getLoginChannels().contains(ChannelType.LOGIN_SNAP_CHAT)) {
            LogUtils.d("Config file is open snapChat login, and the sdk server config is open snapChat login, check whether the snapChatLib is exist.");
            gameConfig.setEnableSnapChatLogin(ClassCheckUtils.classIsExist("com.snapchat.kit.sdk.SnapLogin"));
        }
    }
}
