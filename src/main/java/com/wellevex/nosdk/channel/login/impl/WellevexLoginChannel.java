/*
 * Adapts WellevexLoginManager as a login channel. The constructor reads config and, when this
 * login is enabled, builds the manager with one LoginCallback plus stored age info, the captcha
 * flag and analytics forwarding. setLoginResultCallback stores the listener and starts the
 * manager's login; the result returns through that LoginCallback, which relies on loginListener
 * already being set. The host must forward onActivityResult to the manager.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.analytics.BiLogger;
import com.wellevex.nosdk.bean.AgeGateItem;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.LoginChannel;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.platform.LoginCallback;
import com.wellevex.platform.WellevexLoginManager;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.WellevexUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Login channel for the Wellevex 163 account. Its result map uses the same keys that the Facebook
 * channel fills.
 */
public class WellevexLoginChannel implements LoginChannel {

    private WellevexLoginManager loginManager;
    private LoginCallback loginCallback;
    /**
     * Set by each accepted setLoginResultCallback call; the LoginCallback built in
     * initLoginManager calls it directly.
     */
    private LoginResultCallback loginListener;

    private boolean loginEnabled;
    private Activity activity;
    private Fragment fragment;

    public WellevexLoginChannel(Fragment fragment) {
        this.fragment = fragment;
        initLoginManager(fragment.getActivity());
    }

    private void initLoginManager(Context context) {
        GameConfig config = GameConfig.INSTANCE;
        loginEnabled = config.isEnableWellevex163Login();
        if (!loginEnabled) {
            LogUtils.e("没有开启美泰163登录，无法使用美泰登录功能");
            return;
        }

        loginCallback = new LoginCallback() {
            @Override
            public void onFailure(String msg) {
                LogUtils.d("美泰163登录失败：" + msg);
                // Every manager failure is reported as LOGIN_CANCEL, with the manager's message
                // passed through.
                loginListener.onLoginFailure(ChannelType.LOGIN_WELLEVEX_163, SDK_CALLBACK_CODES.LOGIN_CANCEL, msg);
            }

            @Override
            public void onSuccess(WellevexUser user) {
                LogUtils.d("美泰163登录成功：" + user.toString());
                Map<String, Object> params = new HashMap<>();
                // Name and account both come from the account value, and the three fields this
                // login lacks are empty strings rather than missing keys.
                params.put("token", user.getJvCode());
                params.put("user_id", user.getJvUserId());
                params.put("user_name", user.getJvUserAccount());
                params.put("user_first_name", "");
                params.put("user_last_name", "");
                params.put("user_icon_url", "");
                params.put("user_account", user.getJvUserAccount());
                loginListener.onLoginSuccess(ChannelType.LOGIN_WELLEVEX_163, params);
            }
        };

        loginManager = new WellevexLoginManager(context);
        loginManager.setLoginCallback(loginCallback);

        // Age info is read once at construction; a later change to the stored age gate does not
        // reach this manager.
        AgeGateItem ageGate = UserDataStore.getInstance().getAgeGateItem();
        if (ageGate != null) {
            loginManager.setUserAgeInfo(new AgeInfo(ageGate.isAdult(), ageGate.getAge()));
        }

        loginManager.enableCaptcha(config.isEnableCaptcha());

        // Forwards the manager's analytics events straight to BiLogger.
        loginManager.setBILogEventListener(BiLogger::logSdkEventWithParams);
    }

    @Override
    public void setLoginResultCallback(LoginResultCallback callback) {
        // When disabled, loginManager was never created, so returning here also keeps login from
        // being called on it.
        if (!loginEnabled) {
            LogUtils.e("没有开启美泰163登录，无法使用美泰登录功能");
            callback
                .onLoginFailure(ChannelType.LOGIN_WELLEVEX_163, SDK_CALLBACK_CODES.INTERNAL_ERROR,
                    "Disable the wellevex163 login.");
            return;
        }

        loginListener = callback;
        GameConfig config = GameConfig.INSTANCE;
        // The stored game language fills in only when none is set, so a language already chosen is
        // kept.
        if (config.getGameLanguage() == null) {
            config.setGameLanguage(UserDataStore.getInstance().getGameLanguage());
        }

        // Prefers the activity and falls back to the fragment; if both are null nothing happens
        // and no callback fires.
        if (activity != null) {
            loginManager.login(activity);
        } else if (fragment != null) {
            loginManager.login(fragment);
        }
    }

    @Override
    public void setLogoutCallback(LogoutCallback callback) {
        // No manager sign-out happens here; logout only notifies the callback.
        if (callback != null) {
            callback.onLogout();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // loginManager is null when this login is disabled, so results are ignored then.
        if (loginManager == null) {
            return;
        }
        loginManager.onActivityResult(requestCode, resultCode, data);
    }
}
