/*
 * Makes the three requests of an email password reset: sending a code to the mail address behind a
 * captcha, checking that code, and setting a new password with it. Each is a signed POST, and all
 * three share ResetPasswordCallback, which reports success with a null Bundle and maps server
 * errors through ErrorMessages. Mail and code are passed in by the caller on every call, and no
 * state is kept here between calls.
 */
package com.wellevex.platform.model;

import android.content.Context;
import android.util.Log;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.constant.WellevexApiUrl;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.util.ErrorMessages;
import com.wellevex.platform.util.ResourceManager;

import java.util.HashMap;

public class ResetPasswordModel extends BaseModel {
    private String logTag = ResetPasswordModel.class.getSimpleName();

    public ResetPasswordModel(Context appContext) { super(appContext); }

    public void sendEmailCode(final String user, final ModelCallback callback) {
        // The send-code request is made only after the captcha returns a token; a captcha failure
        // reports the generic network error.
        CaptchaHelper.verifyCaptcha(context, new CaptchaHelper.CaptchaCallback() {
            @Override
            public void onSuccess(String recaptchaResponse) {
                String path = WellevexApiUrl.getSendEmailCodeUrl();

                HashMap<String, Object> params = new HashMap<>();
                params.put("mail", user);
                params.put("app_id", appId);
                params.put("g_recaptcha_response", recaptchaResponse);
                params.put("language", DeviceUtils.getLanguage());
                params.put("sign", signParams(params));

                // Unlike the other two posts in this class, this one uses the post overload with
                // an extra 10000 argument.
                HttpUtils.post(path, params, 10000, onUiThread(new ResetPasswordCallback(callback)));
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
            }
        });
    }

    /**
     * Sends the code only for checking; resetPassword sends the code again together with the new
     * password.
     */
    public void checkEmailCode(String user, String code, final ModelCallback callback) {
        String path = WellevexApiUrl.getCheckEmailCodeUrl();

        HashMap<String, Object> params = new HashMap<>();
        params.put("mail", user);
        params.put("code", code);
        params.put("app_id", appId);
        params.put("language", DeviceUtils.getLanguage());
        params.put("sign", signParams(params));

        HttpUtils.post(path, params, onUiThread(new ResetPasswordCallback(callback)));
    }

    public void resetPassword(String user, String code, String password, final ModelCallback callback) {
        String path = WellevexApiUrl.getResetPasswordUrl();

        HashMap<String, Object> params = new HashMap<>();
        params.put("mail", user);
        params.put("code", code);
        params.put("new_password", password);
        params.put("app_id", appId);
        params.put("language", DeviceUtils.getLanguage());
        // new_password is covered by the signature because it is put before sign.
        params.put("sign", signParams(params));

        HttpUtils.post(path, params, onUiThread(new ResetPasswordCallback(callback)));
    }

    /**
     * Handles all three reset responses the same way: success with no data, or a mapped error
     * message.
     */
    private class ResetPasswordCallback implements HttpUtils.Callback{
        private ModelCallback callback;

        ResetPasswordCallback(ModelCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(int httpStatus, String msg) {
            Log.d(logTag, "httpStatus = " + httpStatus + ", msg = " + msg);
            // The HTTP status and message go only to the debug log.
            callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
        }

        @Override
        public void onSuccess(String res) {
            ResponseBean responseBean = ResponseBean.format(res);
            if (responseBean.isSuccess()) {
                // The Bundle is null on success, so presenters must not read it.
                callback.onSuccess(null);
            } else {
                callback.onFailure(ErrorMessages.getErrorMessage(responseBean.getStatus(), responseBean.getMsg()));
            }
        }
    }
}
