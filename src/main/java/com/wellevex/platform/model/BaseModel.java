/*
 * Base for the request models: it reads the app id and secret from the application manifest
 * meta-data once at construction and keeps the application context. It signs parameter maps with
 * the secret and wraps HTTP callbacks so that they run on the UI thread.
 */
package com.wellevex.platform.model;

import android.content.Context;

import com.wellevex.common.utils.ManifestUtils;
import com.wellevex.common.utils.MapUtils;
import com.wellevex.common.utils.ThreadHelper;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.util.SignUtils;

import java.util.Map;

public abstract class BaseModel {
    protected String appId;
    protected String appSecret;
    protected Context context; // 此Context必须为appContext

    BaseModel(Context appContext) {
        loadMetaData(appContext);
    }

    private void loadMetaData(Context appContext) {
        // Storing the application context rather than the passed one keeps an Activity from being
        // held; AgeGatePresenter passes an Activity here.
        context = appContext.getApplicationContext();
        appId = ManifestUtils.getApplicationMetaDataStringValue(appContext, "com.wellevex.platform.APP_ID");
        appSecret = ManifestUtils.getApplicationMetaDataStringValue(appContext, "com.wellevex.platform.APP_SECRET");
    }

    /*
     * 参数签名
     */
    protected String signParams(Map<String, Object> params) {
        // Entries are sorted by key before signing, so the signature does not depend on HashMap
        // iteration order.
        return SignUtils.sign(appSecret, MapUtils.sortByKey(params));
    }

    /**
     * HttpUtils answers on its worker thread; the presenters and views that the answers reach work on the UI thread.
     */
    protected static HttpUtils.Callback onUiThread(final HttpUtils.Callback callback) {
        return new HttpUtils.Callback() {
            @Override
            public void onSuccess(final String res) {
                ThreadHelper.postUIThread(() -> callback.onSuccess(res));
            }

            @Override
            public void onFailure(final int httpStatus, final String msg) {
                ThreadHelper.postUIThread(() -> callback.onFailure(httpStatus, msg));
            }
        };
    }
}
