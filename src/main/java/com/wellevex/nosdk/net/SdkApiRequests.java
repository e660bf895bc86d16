/*
 * Wraps the SDK's server API calls as static methods, each of which builds a parameter map,
 * attaches headers and posts it. Most methods start from buildCommonParams and add their own
 * fields and a sessionID header. They then send through postWithHeaders, which adds an HMAC
 * signature of the params plus a sid bucket header while the request is being prepared.
 * ResponseHandler decodes replies with EncryptedApiParser, logs failures to BiLogger, records
 * server time on success and can hop to the UI thread. postGameRequest, contactUs and uploadLog
 * handle replies their own way, and getSid keeps a per-session cache in static fields.
 */
package com.wellevex.nosdk.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.wellevex.common.env.EnvApiManager;
import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.LastServerTimeUtil;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.MultiLanguageUtils;
import com.wellevex.common.utils.SecurityUtils;
import com.wellevex.common.utils.ThreadHelper;
import com.wellevex.network.HttpUtils;
import com.wellevex.network.Request;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.analytics.BiLogger;
import com.wellevex.nosdk.analytics.EventParams;
import com.wellevex.nosdk.bean.AgeGateItem;
import com.wellevex.nosdk.bean.DeepLinkPageParam;
import com.wellevex.nosdk.bean.GameContactUsParam;
import com.wellevex.nosdk.bean.GamePostRequestResponse;
import com.wellevex.nosdk.bean.GetAnnouncementParam;
import com.wellevex.nosdk.bean.PaymentParams;
import com.wellevex.nosdk.bean.PopBoxBean;
import com.wellevex.nosdk.bean.RequestSocialChannelTokenParam;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnSdkSingleCallback;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.config.SdkConfigStore;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.nosdk.data.database.table.OrderEntity2;
import com.wellevex.nosdk.logan.LoganManager;
import com.wellevex.nosdk.utils.DebugOverlay;
import com.wellevex.nosdk.utils.LanguageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 所有sdk服务端的restful API的请求都封装在此
 */
public class SdkApiRequests {

    /**
     * Holds the sid bucket once it has been derived from a non-empty session id. It is derived
     * again when the session id differs from the one it was derived from.
     */
    private static String sidCache;

    /**
     * Session id that sidCache was derived from; getSid compares the current session id with it to
     * decide whether the cached bucket still applies. It is set together with sidCache and only
     * from a non-empty id.
     */
    private static String sidCacheSessionId;

    /**
     * 上传日志文件, 签名key为 包名|加密种子 的16位md5, 签名内容为 包名|文件字节大小
     */
    public static void uploadLog(final File file, final UploadCallback callback) {
        // Headers are built by hand rather than by buildHeaders, so the upload carries the sid
        // bucket and a file-based signature instead of a signature over the params map.
        Map<String, String> header = new HashMap<>();
        header.put("sid", getSid());
        header.put("Content-Type", "multipart/form-data");
        GameConfig config = GameConfig.INSTANCE;
        // The HMAC key is the MD5_16Bit digest of "package|seed" and the signed text is
        // "package|size", for example "pkg|2048" for a 2048-byte file, so the signature must come
        // from the same file that is sent.
        String str = SecurityUtils.MD5_16Bit(config.getPackageName() + "|" + LoganManager.INSTANCE.getEncryptSeed());
        String formatTxt = String.format("%s|%s", config.getPackageName(), file.length());
        String sign = SecurityUtils.HMAC_SHA256(str, formatTxt);
        header.put("Nosdk-Sign", sign);
        Map<String, Object> params = new HashMap<>();
        params.put("bundleID", config.getPackageName());
        // The uploaded file name drops ".copy" from the local name, so "a.log.copy" becomes
        // "a.log"; the form field is "file" and bundleID travels as an extra form param.
        MultipartUploader.upload(ApiUrl.getUploadLogUrl(), "file", file,
                file.getName().replace(".copy", ""), header, params,
                new MultipartUploader.MultipartCallback() {
                    // One ResponseHandler per upload, built with callbackOnMainThread false, so
                    // results reach the caller on whichever thread MultipartUploader reports on;
                    // progress is forwarded directly and not through the handler.
                    private final ResponseHandler handler = new ResponseHandler(ApiUrl.getUploadLogUrl(), callback, false);

                    @Override
                    public void onProgress(long progress, long total, long speed) {
                        callback.onProgress(progress, total, speed);
                    }

                    @Override
                    public void onFailed(int httpCode, String error) {
                        handler.onFailure(httpCode, error);
                    }

                    @Override
                    public void onSuccess(String content) {
                        handler.onSuccess(content);
                    }
                });
    }

    /**
     * Sends a game-defined POST and reports each outcome handled here as one JSON-serialized
     * GamePostRequestResponse string, not through ResultCallback; extra, when given, is echoed
     * back in that response.
     */
    public static void postGameRequest(String url, String action, String extra, final OnSdkSingleCallback<String> callback) {
        final GamePostRequestResponse response = new GamePostRequestResponse();
        if (!TextUtils.isEmpty(extra)) {
            response.setExtra(extra);
        }
        // An empty url is rejected before any params are built; that response carries extra but no
        // url.
        if (TextUtils.isEmpty(url)) {
            response.setSuccess(false);
            response.setCode(GamePostRequestResponse.PARAM_ERROR);
            response.setMsg("url is empty");
            callback.onCallback(JSON.toJSONString(response));
            return;
        }
        response.setUrl(url);

        // 补充SDK实际发送的公共参数
        Map<String, Object> params = buildCommonParams();

        // 解析传入的json参数
        try {
            // If the action JSON fails to parse, the caller gets 10012 and nothing is sent.
            com.alibaba.fastjson.JSONObject jObj = JSON.parseObject(action);
            // A null or empty object adds nothing. Otherwise each action key is checked against
            // the common params first, and any clash, for example an action containing "gameID",
            // aborts with PARAM_ERROR before any key is merged.
            if (jObj != null && !jObj.isEmpty()) {
                Map<String, Object> map = jObj.getInnerMap();
                Iterator<String> i = map.keySet().iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    if (params.containsKey(key)) {
                        response.setSuccess(false);
                        response.setCode(GamePostRequestResponse.PARAM_ERROR);
                        response.setMsg("request param is conflict with key: " + key);
                        callback.onCallback(JSON.toJSONString(response));
                        return;
                    }
                }
                // The merge runs only after all keys pass, so params never holds a half-merged
                // action.
                params.putAll(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setSuccess(false);
            response.setCode(10012);
            response.setMsg("request param is not valid json");
            callback.onCallback(JSON.toJSONString(response));
            return;
        }
        // The signature is computed from the merged params, so it covers both common and action
        // fields; the sessionID header is added afterwards and only when a user is stored.
        final Map<String, String> header = buildHeaders(params);
        User user = UserDataStore.getInstance().getUser();
        if (user != null) {
            header.put("sessionID", user.getToken());
        }
        // This call takes the header map built above as it is, with no request-preparation lambda
        // like the one in postWithSignedHeaders.
        HttpUtils.post(url, header, params, 20000, new HttpUtils.Callback() {
            @Override
            public void onFailure(int code, String msg) {
                response.setSuccess(false);
                response.setCode(GamePostRequestResponse.NET_ERROR);
                response.setMsg("network error");
                // A code of -1 is recorded as httpCode 0; any other code, for example 500, is kept
                // as is.
                int status = code == -1 ? 0 : code;
                response.setHttpCode(status);
                // 业务错误
                try {
                    // A failure body that is a JSON object containing "c" is reported as a
                    // business error with the body as content. A body that is not a JSON object
                    // throws, or yields null and then throws, and the catch leaves NET_ERROR in
                    // place.
                    com.alibaba.fastjson.JSONObject jObj = JSON.parseObject(msg);
                    if (jObj.containsKey("c")) {
                        response.setCode(GamePostRequestResponse.ERROR);
                        response.setMsg("business error");
                        response.setContent(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onCallback(JSON.toJSONString(response));
            }

            @Override
            public void onSuccess(String content) {
                // The success path always records 200; the actual status is not read here.
                response.setHttpCode(200);

                try {
                    com.alibaba.fastjson.JSONObject jObj = JSON.parseObject(content);
                    // getInteger returns a boxed value, so a body without "c" fails at unboxing
                    // and lands in the catch. {"c":0} gives SUCCESS, {"c":5} gives ERROR, and
                    // {"d":1} gives NET_ERROR with "parse response data error". The content is
                    // attached in all three cases.
                    int c = jObj.getInteger("c");
                    if (c == 0) {
                        response.setSuccess(true);
                        response.setMsg("success");
                        response.setCode(GamePostRequestResponse.SUCCESS);
                        response.setContent(content);
                    } else {
                        // 业务错误
                        response.setSuccess(false);
                        response.setMsg("business error");
                        response.setCode(GamePostRequestResponse.ERROR);
                        response.setContent(content);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 格式转换错误
                    response.setMsg("parse response data error");
                    response.setSuccess(false);
                    response.setCode(GamePostRequestResponse.NET_ERROR);
                    response.setContent(content);
                }
                callback.onCallback(JSON.toJSONString(response));
            }
        }, false);
        // Logged after dispatch with the final header map, which includes sessionID when a user
        // was found.
        DebugOverlay.logRequest(url, header, params);
    }

    /**
     * Shorthand for postWithSignedHeaders with Request.defaultTimeout; headers may be null.
     */
    private static void postWithHeaders(String url, final Map<String, String> headers, Map<String, Object> params, HttpUtils.Callback callback) {
        postWithSignedHeaders(url, params, headers, callback, Request.defaultTimeout);
    }

    private static void postWithSignedHeaders(String url, final Map<String, Object> params, final Map<String, String> headers, HttpUtils.Callback callback, int timeout) {
        // The lambda runs while HttpUtils prepares the request. Caller headers are added first,
        // then the Nosdk-Sign and sid from buildHeaders, so the signature reflects params as they
        // are at that moment.
        HttpUtils.post(url, params, timeout, callback, false, request -> {
            if (headers != null && !headers.isEmpty()) {
                request.addHeaders(headers);
            }
            //headers
            request.addHeaders(buildHeaders(params));
            // Only key names go to the network log, so values such as session tokens stay out of
            // it; DebugOverlay receives the full maps.
            Map<String, String> header = request.getHeader();
            com.wellevex.network.LogUtils.d("preHandleRequest");
            com.wellevex.network.LogUtils.d("url=" + url);
            com.wellevex.network.LogUtils.d("header=" + (header != null ? header.keySet().toString() : null));
            com.wellevex.network.LogUtils.d("params=" + (params != null ? params.keySet().toString() : null));
            DebugOverlay.logRequest(url, header, params);
        });
    }

    /**
     * 创建其他渠道对应的订单
     */
    public static void createSubOrder(int channel, final User user, PaymentParams params, ResultCallback callback) {
        // user must be non-null. The headers are signed here before sessionID is added, and the
        // post path adds its own sign and sid headers again during request preparation.
        Map<String, Object> param = buildCommonParams();
        param.put("aid", user.getAccountId());
        param.put("channelID", channel);
        param.put("extInfo", params.getExtInfo());
        param.put("goodsID", params.getGoodsId());
        param.put("serverID", params.getServerId());
        param.put("rechargeID", params.getGameProductId());
        Map<String, String> headers = buildHeaders(param);
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getCreateSubOrderUrl(), headers, param, new ResponseHandler(ApiUrl.getCreateSubOrderUrl(), callback, false));
    }

    /**
     * 获取其他渠道对应的商品列表，
     */
    public static void getSubProductList(String sessionId, int channelId, int[] goodsIds, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        // A null or empty goodsIds sends an empty array, so the goodsID key is always present.
        if (goodsIds != null && goodsIds.length > 0) {
            params.put("goodsID", goodsIds);
        } else {
            params.put("goodsID", new int[0]);
        }
        params.put("channelID", channelId);
        Map<String, String> headers = buildHeaders(params);
        headers.put("sessionID", sessionId);
        postWithHeaders(ApiUrl.getSubProductListUrl(), headers, params, new ResponseHandler(ApiUrl.getSubProductListUrl(), callback, false));
    }

    /**
     * 保存弹框历史
     */
    public static void saveBoxHistory(String sessionId, PopBoxBean boxBean, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        params.put("boxType", boxBean.getBoxType());
        params.put("version", boxBean.getVersion());
        params.put("subType", boxBean.getSubType());
        // allowSell is sent only when uploading it is not forbidden and the mail checkbox is shown
        // (showMailAllow 1). A defaultMailAllow of 0 sends 2 (unchecked) and any other value sends
        // 1; with showMailAllow 0 the key is left out.
        if (!boxBean.isForbidUploadAllowSell() && boxBean.getShowMailAllow() == 1) {
            if (boxBean.getDefaultMailAllow() == 0) {
                params.put("allowSell", 2);//邮箱复选框不勾选时传2
            } else {
                params.put("allowSell", 1);//1表示已经选中
            }
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", sessionId);
        postWithHeaders(ApiUrl.getSaveBoxHistoryUrl(), headers, params, new ResponseHandler(ApiUrl.getSaveBoxHistoryUrl(), callback, false));
    }

    /**
     * 创建SDK订单接口
     */
    public static void createOrder(int channelId, final User user, PaymentParams paymentParams, ResultCallback callback) {
        // Unlike createSubOrder, goodsCount is included and the headers start with sessionID only;
        // the signature is added during request preparation.
        Map<String, Object> params = buildCommonParams();
        params.put("aid", user.getAccountId());
        params.put("channelID", channelId);
        params.put("extInfo", paymentParams.getExtInfo());
        params.put("goodsCount", paymentParams.getGoodsCount());
        params.put("goodsID", paymentParams.getGoodsId());
        params.put("serverID", paymentParams.getServerId());
        params.put("rechargeID", paymentParams.getGameProductId());
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getCreateOrderUrl(), headers, params, new ResponseHandler(ApiUrl.getCreateOrderUrl(), callback, false));
    }

    /**
     * 验证支付订单
     */
    public static void verifyOrder(OrderEntity2 orderEntity, User user, String code, ResultCallback callback) {
        Map<String, Object> param = buildCommonParams();
        param.put("channelID", orderEntity.getChannelId());
        param.put("sn", orderEntity.getSn());
        // Token bytes are Base64-encoded so they travel as a string; code is the field
        // verifySubOrder does not send.
        param.put("token", SecurityUtils.base64Encode(orderEntity.getTokenBytes()));
        param.put("code", code);
        param.put("channelOrderID", orderEntity.getChannelOrderId());
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        // 8000 is passed as the timeout in place of Request.defaultTimeout.
        postWithSignedHeaders(ApiUrl.getVerifyOrderUrl(), param, headers, new ResponseHandler(ApiUrl.getVerifyOrderUrl(), callback, false), 8000);
    }

    /**
     * 获取公告列表
     */
    public static void getAnnouncementList(GetAnnouncementParam param, ResultCallback callback) {
        // The "lang" from param is put after the common params, so it replaces the game language
        // value that buildCommonParams set.
        Map<String, Object> params = buildCommonParams();
        params.put("lang", param.getLang());
        params.put("type", param.getType());
        postWithHeaders(ApiUrl.getAnnouncementListUrl(), null, params, new ResponseHandler(ApiUrl.getAnnouncementListUrl(), callback, false));
    }

    /**
     * 游戏联系我们
     */
    public static void contactUs(GameContactUsParam param, final ResultCallback callback) {
        // Params are built without buildCommonParams; only the group from SdkConfigStore is added
        // to the caller's fields. buildHeaders(null) yields just the sid header with no
        // Nosdk-Sign, and postRaw adds nothing during preparation.
        Map<String, Object> params = new HashMap<>();
        params.put("mail", param.getMail());
        params.put("content", param.getContent());
        params.put("group", SdkConfigStore.INSTANCE.getGroup());
        params.put("param", param.getParam());
        // Replies are handled inline rather than by ResponseHandler, so there is no
        // EncryptedApiParser decoding, no BI failure event and no server time update.
        postRaw(ApiUrl.getGameContactUsUrl(), buildHeaders(null), params, new HttpUtils.Callback() {
            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(SDK_CALLBACK_CODES.NETWORK_ERROR, msg);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jo = new JSONObject(content);
                    // optInt returns 0 when "status" is missing, which is reported as a failure
                    // with status 0. 211 and 241 are mapped to SDK codes, and any other non-200
                    // value is passed through unchanged.
                    int status = jo.optInt("status");
                    if (status == 200) {
                        // Success carries no data, so the callback must accept a null JSONObject.
                        callback.onSuccess2(null);
                        return;
                    } else {
                        if (status == 211) {
                            status = SDK_CALLBACK_CODES.MAIL_INVALID;
                        } else if (status == 241) {
                            status = SDK_CALLBACK_CODES.CHECK_USER_IS_ROBOT;
                        }
                        callback.onFailure(status, jo.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON is reported as NETWORK_ERROR even though the HTTP
                    // call itself succeeded.
                    callback.onFailure(SDK_CALLBACK_CODES.NETWORK_ERROR, "Response content is not json.");
                    return;
                }
            }
        });
    }

    /**
     * 获取IM Token
     */
    public static void getSocialChannelToken(RequestSocialChannelTokenParam param, ResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // Only these four fields are sent, with no common params, and gameID is sent as a String
        // here.
        params.put("gameID", "" + GameConfig.INSTANCE.getGameId());
        params.put("channelName", param.getChannelName());
        params.put("uid", param.getUid());
        params.put("role", param.getRole());
        // Platform 0 selects the Agora token URL; any other value selects the YunXin one.
        String url = param.getPlatform() == 0 ? ApiUrl.getChatAgoraTokenUrl() : ApiUrl.getChatYunXinTokenUrl();
        postWithHeaders(url, null, params, new ResponseHandler(url, callback, false));
    }

    /**
     * 创建deeplink链接
     */
    public static void createDeeplink(User user, String extInfo, DeepLinkPageParam param, ResultCallback callback) {
        // user must be non-null for its token; extInfo and the page fields are sent as given.
        Map<String, Object> params = buildCommonParams();
        params.put("extInfo", extInfo);
        params.put("title", param.getTitle());
        params.put("description", param.getDesc());
        params.put("templateID", param.getTemplateID());
        params.put("shareImage", param.getShareImageUrl());
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getCreateDeeplinkUrl(), headers, params, new ResponseHandler(ApiUrl.getCreateDeeplinkUrl(), callback, false));
    }

    /**
     * 获取deeplink信息
     */
    public static void getDeeplinkInfo(String linkId, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        params.put("linkID", linkId);
        Map<String, String> headers = new HashMap<>();
        // The empty header map behaves like null in postWithSignedHeaders: both skip the
        // caller-header step, so only sign and sid are sent.
        postWithHeaders(ApiUrl.getDeeplinkInfoUrl(), headers, params, new ResponseHandler(ApiUrl.getDeeplinkInfoUrl(), callback, false));
    }

    /**
     * 匹配deeplink信息
     */
    public static void matchDeeplinkInfo(String userAgent, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        // Screen sizes are sent as strings and only when an app context is available; otherwise
        // both keys are left out.
        Context context = OmniSdkApiManager.getInstance().getAppContext();
        if (context != null) {
            params.put("screenWidth", String.valueOf(DeviceUtils.getRealWidth(context)));
            params.put("screenHeight", String.valueOf(DeviceUtils.getRealHeight(context)));
        }
        params.put("userAgent", userAgent);
        postWithHeaders(ApiUrl.getMatchDeeplinkInfoUrl(), null, params, new ResponseHandler(ApiUrl.getMatchDeeplinkInfoUrl(), callback, false));
    }

    /**
     * 获取sid
     */
    public static String getSid() {
        // Pay mode flag 1 forces "-1" without reading or updating the cache.
        if (SdkConfigStore.INSTANCE.getPayModeFlag() == 1) {
            return "-1";
        }
        String sessionId = UserDataStore.getInstance().getSessionId();
        // The cache check comes before the empty check. sidCacheSessionId is only ever set from a
        // non-empty id, so an empty current id never matches and falls through to "-1".
        if (null != sidCache && TextUtils.equals(sessionId, sidCacheSessionId)) {
            return sidCache;
        }
        if (TextUtils.isEmpty(sessionId)) {
            return "-1";
        }
        // The bucket is the CRC32 of the session id's bytes in the default charset, modulo 20,
        // giving "0" to "19". For example, a CRC of 1234567890 gives 1234567890 % 20 = 10, so
        // "10".
        CRC32 crc32 = new CRC32();
        crc32.update(sessionId.getBytes());
        sidCache = String.valueOf(crc32.getValue() % 20);
        // Storing the session id with the bucket lets later calls for the same session return the
        // cached value without hashing again.
        sidCacheSessionId = sessionId;
        LogUtils.e("SID = " + sidCache);
        return sidCache;
    }

    /**
     * 验证支付的其他渠道的订单
     */
    public static void verifySubOrder(OrderEntity2 orderEntity, User user, ResultCallback callback) {
        // Same fields as verifyOrder minus code. The headers are signed here before sessionID is
        // added, and the 8000 timeout is used here as well.
        Map<String, Object> param = buildCommonParams();
        param.put("channelID", orderEntity.getChannelId());
        param.put("sn", orderEntity.getSn());
        param.put("token", SecurityUtils.base64Encode(orderEntity.getTokenBytes()));
        param.put("channelOrderID", orderEntity.getChannelOrderId());
        Map<String, String> headers = buildHeaders(param);
        headers.put("sessionID", user.getToken());
        postWithSignedHeaders(ApiUrl.getVerifySubOrderUrl(), param, headers, new ResponseHandler(ApiUrl.getVerifySubOrderUrl(), callback, false), 8000);
    }

    /**
     * 获取自定义数据
     */
    public static void getCustomInfo(final User user, final ResultCallback callback) {
        // Sends only the common params plus the session header; user must be non-null.
        Map<String, Object> param = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getCustomInfoUrl(), headers, param, new ResponseHandler(ApiUrl.getCustomInfoUrl(), callback, false));
    }

    /**
     * 检测游戏内web页面支付是否开通
     */
    public static void checkWebPay(final User user, String webSign, ResultCallback callback) {
        Map<String, Object> param = buildCommonParams();
        // The webSign argument is sent under the key "currency".
        param.put("currency", webSign);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getCheckWebPayUrl(), headers, param, new ResponseHandler(ApiUrl.getCheckWebPayUrl(), callback, false));
    }

    /**
     * 获取ANR开关状态
     */
    public static void getAnrState(ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        // callbackOnMainThread is true, so the result is posted to the UI thread.
        postWithHeaders(ApiUrl.getAnrStateUrl(), null, params, new ResponseHandler(ApiUrl.getAnrStateUrl(), callback, true));
    }

    /**
     * 获取IP地理信息
     */
    public static void getGeoIpDetail(ResultCallback callback) {
        // Only gameID is sent, as a number, with none of the common params such as udid or
        // language.
        Map<String, Object> params = new HashMap<>();
        params.put("gameID", GameConfig.INSTANCE.getGameId());
        postWithHeaders(ApiUrl.getGeoIpDetailUrl(), null, params, new ResponseHandler(ApiUrl.getGeoIpDetailUrl(), callback, false));
    }

    /**
     * 获取第三方账号信息
     */
    public static void getAccountInfo(String sessionId, ResultCallback callback) {
        // Result is delivered on the UI thread.
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", sessionId);
        postWithHeaders(ApiUrl.getAccountInfoUrl(), headers, params, new ResponseHandler(ApiUrl.getAccountInfoUrl(), callback, true));
    }

    /**
     * 获取年龄信息
     */
    public static void getAgeInfo(String sessionId, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", sessionId);
        // Session header only; the result stays on the callback thread HttpUtils uses.
        postWithHeaders(ApiUrl.getAgeInfoUrl(), headers, params, new ResponseHandler(ApiUrl.getAgeInfoUrl(), callback, false));
    }

    /**
     * 保存年龄信息
     */
    public static void saveAgeInfo(String sessionId, AgeGateItem ageGateItem, ResultCallback callback) {
        // Age and type are read from ageGateItem, which must be non-null here, unlike the optional
        // age in the login calls.
        Map<String, Object> params = buildCommonParams();
        params.put("age", ageGateItem.getAge());
        params.put("type", ageGateItem.getType());
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", sessionId);
        postWithHeaders(ApiUrl.getSaveAgeInfoUrl(), headers, params, new ResponseHandler(ApiUrl.getSaveAgeInfoUrl(), callback, false));
    }

    /**
     * 获取PIN码
     */
    public static void getPinCode(String token, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getPinCodeUrl(), headers, params, new ResponseHandler(ApiUrl.getPinCodeUrl(), callback, false));
    }

    /**
     * Same request shape as getMailAllowState but keyed by a raw session id, with the result
     * posted to the UI thread.
     */
    public static void getAllowSellState(String sessionId, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", sessionId);
        postWithHeaders(ApiUrl.getAllowSellStateUrl(), headers, params, new ResponseHandler(ApiUrl.getAllowSellStateUrl(), callback, true));
    }

    /**
     * 获取邮件允许状态
     */
    public static void getMailAllowState(final User user, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getMailAllowStateUrl(), headers, params, new ResponseHandler(ApiUrl.getMailAllowStateUrl(), callback, false));
    }

    /**
     * 获取渠道授权token
     */
    public static void getAuthChannelToken(int channelId, String uid, String accessToken, AgeGateItem age,
                                           ResultCallback callback) {
        // The channel access token goes into the params under "sessionID", and no session header
        // is sent. The age fields are added only when age is non-null.
        Map<String, Object> params = buildCommonParams();
        params.put("channelID", channelId);
        params.put("sdkUid", uid);
        params.put("sessionID", accessToken);
        params.put("linkID", UserDataStore.getInstance().getLinkId());
        if (age != null) {
            params.put("age", age.getAge());
            params.put("ageType", age.getType());
        }


        postWithHeaders(ApiUrl.getAuthChannelTokenUrl(), null, params, new ResponseHandler(ApiUrl.getAuthChannelTokenUrl(), callback, true));
    }

    /**
     * 绑定第三方账号
     */
    public static void bindAccount(String token, int channelId, String uid, String accessToken,
                                   ResultCallback callback) {
        // token in the header identifies the current session, while the third-party accessToken is
        // sent in the params under the same key name "sessionID".
        Map<String, Object> params = buildCommonParams();
        params.put("channelID", channelId);
        params.put("sdkUid", uid);
        params.put("sessionID", accessToken);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getAccountBindUrl(), headers, params, new ResponseHandler(ApiUrl.getAccountBindUrl(), callback, true));
    }

    /**
     * Headers are sent exactly as given, with no preparation lambda, so no Nosdk-Sign is present
     * unless the caller put one in.
     */
    private static void postRaw(String url, Map<String, String> heads, Map<String, Object> params, HttpUtils.Callback httpCallback) {
        HttpUtils.post(url, heads, params, httpCallback, false);
        DebugOverlay.logRequest(url, heads, params);
    }

    /**
     * 获取商品列表
     */
    public static void getProductList(String token, int channelId, int[] goodsIds, ResultCallback callback) {
        // Same goodsID rule as getSubProductList, but the headers hold only sessionID; the
        // signature is added during preparation.
        Map<String, Object> params = buildCommonParams();
        if (goodsIds != null && goodsIds.length > 0) {
            params.put("goodsID", goodsIds);
        } else {
            params.put("goodsID", new int[0]);
        }
        params.put("channelID", channelId);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getProductListUrl(), headers, params, new ResponseHandler(ApiUrl.getProductListUrl(), callback, false));
    }

    /**
     * 获取最后订单
     */
    public static void getLastOrder(String token, int channelId, int goodId, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        // A single goodsID int is sent here, not an array.
        params.put("goodsID", goodId);
        params.put("channelID", channelId);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getLastOrderUrl(), headers, params, new ResponseHandler(ApiUrl.getLastOrderUrl(), callback, false));
    }

    public static void init(boolean checkAge, ResultCallback callback) {
        // No session header; checkAge is sent as a boolean.
        Map<String, Object> params = buildCommonParams();
        params.put("checkAge", checkAge);
        postWithHeaders(ApiUrl.getInitUrl(), null, params, new ResponseHandler(ApiUrl.getInitUrl(), callback, false));
    }

    /**
     * 游客登录
     */
    public static void guestLogin(String guestUid, AgeGateItem age, ResultCallback callback) {
        // The age fields are sent only when age is non-null; linkID comes from UserDataStore and
        // the result is posted to the UI thread.
        Map<String, Object> params = buildCommonParams();
        if (age != null) {
            params.put("age", age.getAge());
            params.put("ageType", age.getType());
        }
        params.put("guestUid", guestUid);
        params.put("linkID", UserDataStore.getInstance().getLinkId());
        postWithHeaders(ApiUrl.getGuestLoginUrl(), null, params, new ResponseHandler(ApiUrl.getGuestLoginUrl(), callback, true));
    }

    /**
     * 创建转移码
     */
    public static void createTransferCode(String token, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getCreateTransferCodeUrl(), headers, params,
                new ResponseHandler(ApiUrl.getCreateTransferCodeUrl(), callback, true));
    }

    /**
     * 转移码登录
     */
    public static void transferLogin(AgeGateItem age, String guestUid, String transferCode, ResultCallback callback) {
        // Same shape as guestLogin plus transferCode.
        Map<String, Object> params = buildCommonParams();
        if (age != null) {
            params.put("age", age.getAge());
            params.put("ageType", age.getType());
        }
        params.put("guestUid", guestUid);
        params.put("transferCode", transferCode);
        params.put("linkID", UserDataStore.getInstance().getLinkId());
        postWithHeaders(ApiUrl.getTransferLoginUrl(), null, params, new ResponseHandler(ApiUrl.getTransferLoginUrl(), callback, true));
    }

    /**
     * 转移账号
     */
    public static void transferAccount(String token, String transferCode, ResultCallback callback) {
        // token marks the session that receives the account referenced by transferCode; the result
        // is posted to the UI thread.
        Map<String, Object> params = buildCommonParams();
        params.put("transferCode", transferCode);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getTransferAccountUrl(), headers, params,
                new ResponseHandler(ApiUrl.getTransferAccountUrl(), callback, true));
    }

    /**
     * 获取AWS上传预签名
     */
    public static void getAwsUploadPreSign(String token, String filePattern, ResultCallback callback) {
        // filePattern is passed through unchanged to the pre-sign endpoint.
        Map<String, Object> params = buildCommonParams();
        params.put("filePattern", filePattern);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getAwsUploadPreSignUrl(), headers, params, new ResponseHandler(ApiUrl.getAwsUploadPreSignUrl(), callback, false));
    }

    /**
     * 设置允许邮件
     */
    public static void setAllowSell(String token, int allowSell, ResultCallback callback) {
        // allowSell is sent as given, and the result is posted to the UI thread.
        Map<String, Object> params = buildCommonParams();
        params.put("allowSell", allowSell);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getSetAllowSellUrl(), headers, params,
                new ResponseHandler(ApiUrl.getSetAllowSellUrl(), callback, true));
    }

    /**
     * 获取推荐游戏列表
     */
    public static void getRecommendGamesList(String token, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getRecommendGamesListUrl(), headers, params, new ResponseHandler(ApiUrl.getRecommendGamesListUrl(), callback, true));
    }

    /**
     * token方式登录
     */
    public static void tokenLogin(int channel, String uid, ResultCallback callback) {
        // The uid argument is sent as the sessionID header, and channelID selects the channel.
        Map<String, Object> params = buildCommonParams();
        params.put("channelID", channel);
        params.put("linkID", UserDataStore.getInstance().getLinkId());
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", uid);
        postWithHeaders(ApiUrl.getTokenLoginUrl(), headers, params, new ResponseHandler(ApiUrl.getTokenLoginUrl(), callback, true));
    }

    /**
     * 获取Auth Token
     */
    public static void authToken(final User user, String uid, final ResultCallback callback) {
        // user must be non-null; the uid argument is sent under the key "flag".
        Map<String, Object> params = buildCommonParams();
        params.put("aid", user.getAccountId());
        params.put("flag", uid);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", user.getToken());
        postWithHeaders(ApiUrl.getAuthTokenUrl(), headers, params, new ResponseHandler(ApiUrl.getAuthTokenUrl(), callback, true));
    }

    /**
     * 保存用户信息
     */
    public static void saveUserInfo(String token, int channel, String mail, ResultCallback callback) {
        Map<String, Object> params = buildCommonParams();
        // The mail is AES-128 encrypted with the game key bytes and then encoded with
        // safeBase64Encode using flag 2; mail must be non-null.
        params.put("mail", SecurityUtils.safeBase64Encode(SecurityUtils.getAES128Encode(GameConfig.INSTANCE.getGameKey().getBytes(), mail.getBytes()), 2));
        params.put("channelID", channel);
        Map<String, String> headers = new HashMap<>();
        headers.put("sessionID", token);
        postWithHeaders(ApiUrl.getSaveUserInfoUrl(), headers, params, new ResponseHandler(ApiUrl.getSaveUserInfoUrl(), callback, false));
    }

    /**
     * onSuccess2 receives the data object of a decoded reply, which is null from contactUs.
     * onFailure receives either the server's code or an SDK_CALLBACK_CODES value.
     */
    public interface ResultCallback {
        void onSuccess2(JSONObject data);

        void onFailure(int status, String msg);
    }

    /**
     * uploadLog uses one instance both as the progress sink and as the ResponseHandler's result
     * callback.
     */
    public interface UploadCallback extends ResultCallback {
        void onProgress(long progress, long total, long speed);
    }

    /**
     * Bridges HttpUtils replies to ResultCallback. It decodes bodies with EncryptedApiParser,
     * reports failures to BiLogger and, on success, records server time before handing over the
     * data.
     */
    private static class ResponseHandler implements HttpUtils.Callback {

        private String url;
        private ResultCallback callback;

        ResponseHandler(String url, ResultCallback callback, boolean callbackOnMainThread) {
            this.url = url;
            // The wrapper's lambdas call the constructor parameter callback, not the field, so
            // posting to the UI thread does not recurse into the wrapper.
            if (callbackOnMainThread) {
                this.callback = new ResultCallback() {
                    @Override
                    public void onSuccess2(final JSONObject data) {
                        ThreadHelper.postUIThread(() -> callback.onSuccess2(data));
                    }

                    @Override
                    public void onFailure(final int status, final String msg) {
                        ThreadHelper.postUIThread(() -> callback.onFailure(status, msg));
                    }
                };
            } else {
                this.callback = callback;
            }
        }

        @Override
        public void onFailure(int httpCode, String message) {
            LogUtils.e(url + " 请求失败：httpCode = " + httpCode + ", message = " + message);
            DebugOverlay.logResponse(url, "httpCode = " + httpCode + ", message = " + message, false);
            // A failure body may still hold an API envelope. When it parses, the server's code and
            // message are passed on; otherwise the caller gets NETWORK_ERROR with a localized
            // message.
            ApiResponse response = EncryptedApiParser.parse(message);
            if (response != null) {
                // The BI action name is the url with the base url and its slash stripped, so
                // "<base>/x/y" is logged as "x/y".
                BiLogger.logSdkEventWithParams("request_failed", EventParams.actionParams(url.replace(EnvApiManager.getOmniSdkBaseUrl() + "/", ""), response.getCode(), response.getMsg()));
                callback.onFailure(response.getCode(), response.getMsg());
            } else {
                BiLogger.logSdkEventWithParams("request_failed", EventParams.actionParams(url.replace(EnvApiManager.getOmniSdkBaseUrl() + "/", ""), httpCode, message));
                callback.onFailure(SDK_CALLBACK_CODES.NETWORK_ERROR, LanguageUtils.getString(R.string.n_sdk_network_error));
            }
        }

        @Override
        public void onSuccess(String content) {
            LogUtils.d(url + " 成功请求返回：" + content);
            DebugOverlay.logResponse(url, content, true);
            ApiResponse response = EncryptedApiParser.parse(content);
            // A body that does not parse into an ApiResponse is reported as INTERNAL_ERROR.
            if (response == null) {
                callback.onFailure(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Unknown error.");
            } else {
                if (response.isSuccess()) {
                    // timestamp_gap is local millis minus server millis, so a local 10500 and
                    // server 10000 give 500. Both server-time stores are updated before the
                    // callback runs, even when that callback is posted to the UI thread.
                    BiLogger.addCommonParam("timestamp_gap", System.currentTimeMillis() - response.getServerTime());
                    ServerTime.setServerTime(response.getServerTime());
                    LastServerTimeUtil.setServerTimeMills(response.getServerTime());
                    callback.onSuccess2(response.getData());
                } else {
                    // A non-success envelope is logged with its code and message, which are passed
                    // through unchanged.
                    BiLogger.logSdkEventWithParams("request_failed", EventParams.actionParams(url.replace(EnvApiManager.getOmniSdkBaseUrl() + "/", ""), response.getCode(), response.getMsg()));
                    callback.onFailure(response.getCode(), response.getMsg());
                }
            }
        }
    }

    /**
     * Returns a fresh mutable map on each call, so callers can add or override keys. Its keys also
     * form the reserved set that postGameRequest refuses to overwrite. Without an app context, gv,
     * pk and appsflyerID are empty strings.
     */
    public static Map<String, Object> buildCommonParams() {
        Map<String, Object> params = new HashMap<>();
        GameConfig config = GameConfig.INSTANCE;
        params.put("gameID", config.getGameId());
        params.put("sv", OmniSdkApiManager.getInstance().getSdkVersion());
        Context context = OmniSdkApiManager.getInstance().getAppContext();
        params.put("gv", context != null ? DeviceUtils.getVersionName(context) : "");
        params.put("pk", context != null ? context.getPackageName() : "");
        params.put("sysLang", DeviceUtils.getSystemLanguage());
        params.put("lang", MultiLanguageUtils.getGameLang());
        params.put("os", DeviceUtils.getSystemVersion());
        params.put("os_code", Build.VERSION.SDK_INT);
        params.put("dBrand", DeviceUtils.getDeviceBrand());
        // dModel joins brand and model with a space, so brand "X" and model "Y1" give "X Y1".
        params.put("dModel", DeviceUtils.getDeviceBrand() + " " + DeviceUtils.getDeviceModel());
        params.put("client", config.getClientType());
        params.put("platform", "ANDROID");
        params.put("udid", UserDataStore.getInstance().getUdid());

        // 添加afui参数
        params.put("appsflyerID", context != null ? OmniSdkApiManager.getInstance().getAppsFlyerUID(context) : "");
        params.put("firebaseAppInstanceID", UserDataStore.getInstance().getFirebaseAppInstanceId());
        return params;
    }


    /**
     * With null params only the sid header is returned, which is how contactUs gets no signature.
     */
    private static Map<String, String> buildHeaders(Map<String, Object> params) {
        Map<String, String> headers = new HashMap<>();
        if (null != params) {
            headers.put("Nosdk-Sign", signParams(params));
        }
        headers.put("sid", getSid());
        return headers;
    }

    /**
     * HMAC-SHA256 keyed with the game key over the JSON text of params, so any change to params
     * after signing is not covered by the signature.
     */
    private static String signParams(Map<String, Object> params) {
        JSONObject json = new JSONObject(params);
        return SecurityUtils.HMAC_SHA256(GameConfig.INSTANCE.getGameKey(), json.toString());
    }

}
