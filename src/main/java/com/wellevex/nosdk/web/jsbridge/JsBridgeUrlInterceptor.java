/*
 * Decides whether a WebView navigation is handled natively, turning matching URLs into listener
 * events. configure stores a base URL, whose query parameters seed the event arguments, and a list
 * of intercept rules. shouldOverrideUrl then checks three things in order: the bridge scheme, a
 * finished-survey page, and each configured rule. A true result means the navigation was consumed
 * here. False lets it go on, even after events were sent.
 */
package com.wellevex.nosdk.web.jsbridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.web.WebEventListener;
import com.wellevex.nosdk.web.bean.InterceptConfig;
import com.wellevex.nosdk.web.bean.OmniWebInterceptConfigItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JsBridgeUrlInterceptor {
    private String baseUrl = "";
    private InterceptConfig interceptConfig;
    private final WebEventListener listener;

    public JsBridgeUrlInterceptor(WebEventListener listener) {
        this.listener = listener;
    }

    public void configure(String url, InterceptConfig config) {
        // A null URL is stored as an empty string, so the later Uri.parse(baseUrl) calls always
        // get a string.
        baseUrl = url == null ? "" : url;
        interceptConfig = config;
    }

    public boolean shouldOverrideUrl(WebView view, Uri uri) {
        LogUtils.d("UrlScheme = " + uri.getScheme());
        if (TextUtils.equals("omnisdk-jsbridge", uri.getScheme())) {
            Map<String, String> args = parseQuery(Uri.parse(baseUrl));
            args.putAll(parseQuery(uri));
            listener.onIntercept(uri, args);
            // Close is requested only when the merged close value is exactly "1", and only after
            // the intercept event has been delivered.
            if (TextUtils.equals("1", args.get("close"))) {
                listener.close();
            }
            // Bridge URIs return here, so they never reach the survey check or the configured
            // rules.
            return true;
        }

        // endsWith lets subdomains of both hosts match, but the path must equal "/survey-taken/"
        // exactly. There is no return, so the rules below still run and the page can still load.
        if (uri.getHost() != null
                && (uri.getHost().endsWith("surveymonkey.com") || uri.getHost().endsWith("research.net"))
                && TextUtils.equals("/survey-taken/", uri.getPath())) {
            Map<String, String> params = parseQuery(Uri.parse(baseUrl));
            params.put("survey_duplicate_submission", "1");
            listener.onIntercept(uri, params);
        }
        // 处理拦截事件与发送事件
        if (interceptConfig != null && interceptConfig.getConfigItems() != null && !interceptConfig.getConfigItems().isEmpty()) {
            // Rules run in list order. The first redirect rule that matches and has a non-empty
            // redirect_url loads that URL and stops everything. Transfer rules only send events,
            // so several of them can fire for one URL. Unknown actions fall through the switch.
            for (OmniWebInterceptConfigItem item : interceptConfig.getConfigItems()) {

                switch (item.getAction()) {
                    // 重定向
                    case "redirect": {

                        // An empty rule url skips the rule. A match with an empty redirect_url
                        // also falls through to break, so later rules are still tried.
                        if (!item.getUrl().isEmpty() && isSameEndpoint(uri, Uri.parse(item.getUrl()))) {
                            if (!item.getRedirect_url().isEmpty()) {
                                view.loadUrl(item.getRedirect_url());
                                return true;
                            }
                        }

                        break;
                    }
                    case "transfer_static_data": {

                        // Matching compares only host and path, so any query string on the current
                        // URI is ignored.
                        if (isSameEndpoint(uri, Uri.parse(item.getUrl()))) {
                            Map<String, String> params = new HashMap<>();
                            params.put("action", "transfer_static_data");
                            params.put("url", item.getUrl());
                            listener.onIntercept(uri, params);
                        }

                        break;
                    }
                    case "transfer_dynamic_data": {

                        if (isSameEndpoint(uri, Uri.parse(item.getUrl()))) {
                            Map<String, String> params = new HashMap<>();
                            params.put("action", "transfer_dynamic_data");
                            params.put("url", item.getUrl());

                            // The current URI's query parameters are sent as a JSON object string.
                            // For example, ?a=1&b=2 becomes {"a":"1","b":"2"}.
                            Map<String, String> parsedPayload = new HashMap<>();
                            Set<String> queryNames = uri.getQueryParameterNames();
                            if (queryNames != null && !queryNames.isEmpty()) {
                                for (String name : queryNames) {
                                    String value = uri.getQueryParameter(name);
                                    if (value != null) {
                                        parsedPayload.put(name, value);
                                    }
                                }
                            }

                            params.put("data", JSON.toJSONString(parsedPayload));
                            listener.onIntercept(uri, params);
                        }

                        break;
                    }
                }


            }
        }
        return false;
    }

    /**
     * Builds a name-to-value map of a URI's query parameters. For a repeated name,
     * getQueryParameter gives only its first value.
     */
    private Map<String, String> parseQuery(Uri uri) {
        Map<String, String> result = new HashMap<>();
        Set<String> names = uri.getQueryParameterNames();
        if (names != null && !names.isEmpty()) {
            for (String name : names) {
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    /**
     * TextUtils.equals treats two null hosts or paths as equal.
     */
    private Boolean isSameEndpoint(Uri current, Uri target) {
        return TextUtils.equals(current.getHost(), target.getHost())
                && TextUtils.equals(normalizePath(current.getPath()), normalizePath(target.getPath()));
    }

    private String normalizePath(String rawPath) {
        return TextUtils.equals(rawPath, "/") ? "" : rawPath;
    }
}
