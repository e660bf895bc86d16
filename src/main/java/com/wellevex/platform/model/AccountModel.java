/*
 * Sends email registration, email login and init-config requests to the account API, each as a
 * signed POST whose answer is delivered on the UI thread through onUiThread. Register and login
 * share AccountRequestCallback, which turns a successful response into a WellevexUser carried in a
 * Bundle under the key "WellevexUser". fetchInitInfo hands back only the raw age_info string.
 * Every parameter map is filled before sign is added, because the signature covers only the
 * entries already present.
 */
package com.wellevex.platform.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.wellevex.common.env.EnvApiManager;
import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.constant.WellevexApiUrl;
import com.wellevex.platform.util.ErrorMessages;
import com.wellevex.platform.util.ResourceManager;

import java.util.HashMap;

public class AccountModel extends BaseModel {
    /**
     * Tag for the debug log written when a login or register request fails at the HTTP level.
     */
    private String logTag = AccountModel.class.getSimpleName();

    public AccountModel(Context appContext) { super(appContext); }

    /**
     * 注册
     */
    public void register(String account, String password, final ModelCallback callback) {
        final String path = WellevexApiUrl.getRegisterEmailUrl();

        HashMap<String, Object> params = new HashMap<>();
        params.put("user_name", account);
        params.put("password", password);
        params.put("app_id", this.appId);
        params.put("language", DeviceUtils.getLanguage());
        // The field is sent empty, and because it is put before sign it is still part of the
        // signed map.
        params.put("g_recaptcha_response", ""); //注册不需要Google认证
        // sign must be added last: signParams signs the entries present at this moment, so any
        // field put after it would not be covered.
        params.put("sign", signParams(params));

        // Uses the same callback type as login, so both flows hand the presenter the same Bundle
        // shape.
        HttpUtils.post(path, params, onUiThread(new AccountRequestCallback(path, account, callback)));
    }

    // 获取初始化配置环节
    public void fetchInitInfo(final ModelCallback callback) {
        String path = WellevexApiUrl.getInitInfoUrl();

        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", this.appId);
        params.put("sign", signParams(params));

        HttpUtils.post(path, params, onUiThread(new HttpUtils.Callback(){
            @Override
            public void onFailure(int httpStatus, String msg) {
                callback.onFailure(msg);
            }

            @Override
            public void onSuccess(String res) {
                LogUtils.d("请求成功：" + res);
                ResponseBean responseBean = ResponseBean.format(res);
                if (responseBean.isSuccess()) {
                    // A success status with no data object is reported as the generic network
                    // error, not as a success with an empty bundle.
                    if (responseBean.getData() == null) {
                        callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // optString gives an empty string when age_info is absent; AgeGatePresenter
                    // then fails to parse it as a JSON array and falls back to registration.
                    bundle.putString("age_info", responseBean.getData().optString("age_info"));
                    callback.onSuccess(bundle);
                } else {
                    // The server message is passed through as is here, while the account callbacks
                    // map it through ErrorMessages.
                    callback.onFailure(responseBean.getMsg());
                }
            }
        }));
    }

    public void login(String account,String password,final ModelCallback callback){
        String path = WellevexApiUrl.getLoginEmailUrl();

        HashMap<String, Object> params = new HashMap<>();
        params.put("user_name", account);
        params.put("password", password);
        params.put("app_id", this.appId);
        params.put("language", DeviceUtils.getLanguage());
        params.put("sign", signParams(params));

        HttpUtils.post(path, params, onUiThread(new AccountRequestCallback(path, account, callback)));
    }

    /**
     * Shared response handler for login and register; it keeps the endpoint path for analytics and
     * the typed account so that the returned user carries it.
     */
    private class AccountRequestCallback implements HttpUtils.Callback{
        private String path;
        private String account;
        private ModelCallback callback;

        AccountRequestCallback(String path, String account, ModelCallback callback) {
            // Strips the login base URL and its slash so analytics get a relative path, e.g. base
            // + "/x" is logged as "x"; a path on another base is kept whole.
            this.path = path.replace(EnvApiManager.getWellevexLoginBaseUrl() + "/","");
            this.account = account;
            this.callback = callback;
        }

        @Override
        public void onFailure(int httpStatus, String msg) {
            Log.d(logTag, "httpStatus = " + httpStatus + ", msg = " + msg);
            // With no callback the result is dropped, and on this branch no analytics event is
            // logged either.
            if (callback == null) return;
            // The HTTP message goes only to the log and to analytics; the user sees the generic
            // network error text.
            callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
            BiLogger.getInstance().logEvent("request_failed", BiParams.actionResultParams(path, httpStatus, msg));
        }

        @Override
        public void onSuccess(String res) {
            if (callback == null) return;
            ResponseBean responseBean = ResponseBean.format(res);
            if (responseBean.isSuccess()) {
                // A success status without a data object is treated as a network error, as in
                // fetchInitInfo.
                if (responseBean.getData() == null) {
                    callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
                    return;
                }

                // Missing keys yield empty strings through optString rather than null.
                String jvCode = responseBean.getData().optString("jv_code");
                String jvUserId = responseBean.getData().optString("global_jv_id");

                WellevexUser wellevexUser = new WellevexUser(jvCode, jvUserId);
                // The account comes from the caller's input, not from the response.
                wellevexUser.setJvUserAccount(account);

                Bundle args = new Bundle();
                // This key must match the one AccountPresenter.onSuccess reads.
                args.putSerializable("WellevexUser", wellevexUser);

                callback.onSuccess(args);
            } else {
                // Business failures are logged with the server status code in the place of an HTTP
                // status.
                BiLogger.getInstance().logEvent("request_failed", BiParams.actionResultParams(path, responseBean.getStatus(), responseBean.getMsg()));
                callback.onFailure(ErrorMessages.getErrorMessage(responseBean.getStatus(), responseBean.getMsg()));
            }
        }
    }
}
