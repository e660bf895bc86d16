/*
 * Obtains a captcha token by loading a fixed page, with JavaScript on, in a WebView that is
 * attached to no layout. It then waits for the page to navigate to a custom-scheme URL that
 * carries the token in its captcha-token query parameter. A private WebViewClient turns that
 * navigation, a load error on the page URL, or a five-second timeout into calls on a once-only
 * wrapper callback. The wrapper logs analytics, posts the WebView's destruction to the main thread
 * and forwards only the first outcome to the caller. A static flag can switch the whole check off.
 */
package com.wellevex.platform.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;

public class CaptchaHelper {

    public static final String CAPTCHA_URL = "https://auth.captcha-portal.example/account_v2/public/recaptcha";
    /**
     * Milliseconds after client creation before a load with no result is reported as a timeout
     * failure.
     */
    public static final int TIME_OUT = 5000;

    /**
     * Bound to the main looper, so both the timeout and WebView destruction run on the main thread
     * whatever thread queues them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Process-wide switch; when false, verifyCaptcha reports success at once without creating a
     * WebView.
     */
    private static boolean captchaEnabled = true;

    public static void setCaptchaEnabled(boolean enabled) {
        captchaEnabled = enabled;
    }

    public static void verifyCaptcha(final Context context, final CaptchaCallback callback) {

        if (!captchaEnabled) {
            LogUtils.e("验证码请求关闭，直接返回空");
            callback.onSuccess("");
            return;
        }

        final WebView webView = new WebView(context);
        // The finished flag lets the first of success, failure or timeout win. For example, a
        // timeout that fires after a token arrived is ignored, and the WebView is destroyed only
        // once.
        final CaptchaCallback captchaCallback = new CaptchaCallback() {
            private boolean finished;

            @Override
            public void onSuccess(String token) {
                if (finished) {
                    return;
                }
                finished = true;
                releaseWebView(webView);
                BiLogger.getInstance().logEvent("google_captcha_success");
                callback.onSuccess(token);
            }

            @Override
            public void onFailure(String reason) {
                if (finished) {
                    return;
                }
                finished = true;
                releaseWebView(webView);
                BiLogger.getInstance().logEvent("google_captcha_fail", BiParams.messageParams(reason));
                callback.onFailure(reason);
            }
        };
        BiLogger.getInstance().logEvent("google_captcha");
        webView.getSettings().setJavaScriptEnabled(true);
        // Creating the client starts its timeout, so the five seconds are counted from just before
        // the load begins.
        webView.setWebViewClient(new CaptchaWebViewClient(CAPTCHA_URL, captchaCallback));
        webView.loadUrl(CAPTCHA_URL);

        LogUtils.e("开始load code");
    }

    /**
     * Destruction is posted rather than run inline, so it happens on the main thread after the
     * current callback, even when called from inside the client's own hook.
     */
    private static void releaseWebView(final WebView webView) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
            }
        });
    }

    public interface CaptchaCallback {
        void onSuccess(String token);

        void onFailure(String reason);
    }

    private static class CaptchaWebViewClient extends WebViewClient {

        private String targetUrl;
        private CaptchaCallback callback;
        /**
         * Set by every handled result; the timeout reports failure only while this is still false.
         */
        private boolean resultReceived;

        CaptchaWebViewClient(String targetUrl, CaptchaCallback callback) {
            this.targetUrl = targetUrl;
            this.callback = callback;

            // The timer is never cancelled; if it fires after a result has arrived, it does
            // nothing because resultReceived is already set.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!resultReceived) {
                        LogUtils.e("获取验证码超时");
                        CaptchaWebViewClient.this.callback.onFailure(ResourceManager.getInstance().getString(R.string.wellevex_timeout));
                    }
                }
            }, TIME_OUT);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.e("开始获取验证码");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogUtils.d("onReceivedError: " + error);
                // Only errors for the page URL itself count; failures on other resources are
                // logged and ignored.
                if (targetUrl.equals(request.getUrl().toString())) {
                    resultReceived = true;
                    callback.onFailure("received error, " + error.getDescription());
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LogUtils.d(request.getUrl() + "#onReceivedHttpError: " + errorResponse.getStatusCode());
                if (targetUrl.equals(request.getUrl().toString())) {
                    resultReceived = true;
                    callback.onFailure("received http error, " + errorResponse.getStatusCode());
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                LogUtils.e("api > 21 shouldOverrideUrlLoading =" + uri);
                final String scheme = uri.getScheme();
                // A navigation to this scheme carries the token, and returning true stops the
                // WebView from trying to load it. getQueryParameter yields null when the parameter
                // is absent, and that null is passed on as the token.
                if ("omnisdk".equals(scheme)) {
                    String captcha = uri.getQueryParameter("captcha-token");
                    LogUtils.d("api > 21, shouldOverrideUrlLoading token = " + captcha);
                    resultReceived = true;
                    callback.onSuccess(captcha);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }


        /**
         * Older-signature overload that applies the same rule: only a failure of the page URL
         * itself is reported.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (targetUrl.equals(failingUrl)) {
                resultReceived = true;
                callback.onFailure("received error, " + description);
            }
        }

        /**
         * Older-signature overload that parses the URL string and handles the custom scheme
         * exactly like the request-based version.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.e("url = " + url);
            Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme();
            if ("omnisdk".equals(scheme)) {
                String captcha = uri.getQueryParameter("captcha-token");
                LogUtils.d("shouldOverrideUrlLoading =>" + captcha);
                resultReceived = true;
                callback.onSuccess(captcha);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

    }
}
