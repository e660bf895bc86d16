/*
 * Submits a contact-us message by first getting a captcha token through CaptchaHelper, then
 * posting the signed message with that token, and reporting the result through ModelCallback on
 * the UI thread. A captcha failure and an HTTP failure both reach the caller as the generic
 * network error text.
 */
package com.wellevex.platform.model;

import android.content.Context;

import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.ResponseBean;
import com.wellevex.platform.constant.WellevexApiUrl;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.util.ErrorMessages;
import com.wellevex.platform.util.ResourceManager;

import java.util.HashMap;

public class ContactUsModel extends BaseModel {
    public ContactUsModel(Context appContext) {
        super(appContext);
    }

    public void contactUs(final String email, final String content, final ModelCallback callback) {
        // The post happens only inside the captcha success callback, so without a token no request
        // is sent.
        CaptchaHelper.verifyCaptcha(context, new CaptchaHelper.CaptchaCallback() {
            @Override
            public void onSuccess(String recaptchaResponse) {
                postContactUs(recaptchaResponse, email, content, callback);
            }

            @Override
            public void onFailure(String msg) {
                // The captcha failure message is discarded and the generic text is shown instead.
                callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
            }
        });
    }

    private void postContactUs(String recaptchaResponse, String mail, String content, final ModelCallback callback) {
        String path = WellevexApiUrl.getContactUsUrl();

        HashMap<String, Object> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("mail", mail);
        params.put("content", content);
        params.put("g_recaptcha_response", recaptchaResponse);
        // Signed after all four fields, the captcha token included.
        params.put("sign", signParams(params));

        HttpUtils.post(path, params, onUiThread(new HttpUtils.Callback(){
            @Override
            public void onFailure(int httpStatus, String msg) {
                callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_net_error));
            }

            @Override
            public void onSuccess(String res) {
                ResponseBean responseBean = ResponseBean.format(res);
                if (responseBean.isSuccess()) {
                    // Success carries no data, so the Bundle is null and callers must not read it.
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(ErrorMessages.getErrorMessage(responseBean.getStatus(), responseBean.getMsg()));
                }
            }
        }));
    }
}
