/*
 * Wraps the Facebook Android SDK as a login channel and answers login, logout, session-state,
 * profile, friend-list and permission queries. The constructor reads config once and, when the SDK
 * is already initialized, registers one login callback on the shared LoginManager. Login requests
 * enter through setLoginResultCallback, which reuses a valid current token, tries a silent status
 * retrieval, or falls back to the interactive read-permission login. Each success path ends in
 * fetchUserInfo, which loads the Graph profile and reports to loginListener. The host must forward
 * onActivityResult so the CallbackManager can hand interactive results to the registered callback.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoginStatusCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.wellevex.common.debugview.DebugViewManager;
import com.wellevex.common.debugview.LogType;
import com.wellevex.common.debugview.ToolsType;
import com.wellevex.common.utils.AppUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.analytics.BiLogger;
import com.wellevex.nosdk.analytics.EventParams;
import com.wellevex.nosdk.bean.FacebookUser;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.LoginChannel;
import com.wellevex.nosdk.config.GameConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginChannel implements LoginChannel {
    private CallbackManager callbackManager;
    private Context context;
    private Activity activity;
    private Fragment fragment;
    /**
     * Receives the outcome of the pending login; the registered Facebook callbacks and
     * fetchUserInfo call it directly, so it must be set before any result arrives, and each
     * accepted setLoginResultCallback call replaces it.
     */
    private LoginResultCallback loginListener;

    private boolean facebookLoginEnabled;
    /**
     * Set only in initialize, from FacebookSdk.isInitialized() at construction time; it is not
     * re-checked later, so the SDK must be initialized before this channel is built.
     */
    private boolean facebookInitialized;
    /**
     * Stamped when an interactive login starts; the success and failure callbacks subtract it from
     * the current time to report a duration in milliseconds, e.g. start 1000 and success at 3500
     * gives 2500.
     */
    private long loginStartTime = 0;
    private AuthCancelListener authCancelListener;

    /**
     * initialize dereferences the fragment's activity to get the application context, so the
     * fragment must already be attached when this is constructed.
     */
    public FacebookLoginChannel(Fragment fragment) {
        this.fragment = fragment;
        initialize(fragment.getActivity());
    }

    /**
     * Always asks for public_profile and email, adding user_friends only when friend querying is
     * enabled, so the later friends request has the permission it needs. The result arrives later
     * through onActivityResult and the callback registered in initialize.
     */
    private void loginWithReadPermissions() {
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        GameConfig config = GameConfig.INSTANCE;
        if (config.isEnableGetFacebookFriends()) {
            LogUtils.d("游戏开启了获取fb好友列表功能~");
            permissionNeeds.add("user_friends");
        }
        // The install check only feeds analytics; the login call is the same whether or not the
        // Facebook app package is present.
        boolean isInstall = AppUtils.checkAppInstalled(context, "com.facebook.katana");
        BiLogger.logSdkEventWithParams("platform_login",
                EventParams.installParams(ChannelType.LOGIN_FACE_BOOK.getChannelId(), isInstall));
        // Recorded just before launching so the reported duration covers the whole login UI.
        loginStartTime = System.currentTimeMillis();
        // Prefers the activity and falls back to the fragment; if both are null nothing is
        // launched and no callback ever fires.
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
        } else if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(fragment, permissionNeeds);
        }

        // Marks the debug check tool as not logged in yet; fetchUserInfo flips it to "true" once
        // the profile request completes.
        if (config.getDebug()) {
            DebugViewManager
                .logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_LOGIN, "false");
        }
    }

    /**
     * Keeps the application context rather than the activity. When Facebook login is disabled it
     * returns before creating callbackManager, which is why onActivityResult checks the enabled
     * flag before touching it.
     */
    private void initialize(Context mContext) {
        context = mContext.getApplicationContext();
        facebookLoginEnabled = GameConfig.INSTANCE.isEnableFacebookLogin();
        if (!facebookLoginEnabled) {
            LogUtils.e("没有开启Facebook登录，无法使用Facebook登录功能。");
            return;
        }

        // Created before the SDK check, so callbackManager exists whenever login is enabled even
        // if the SDK was not initialized.
        callbackManager = CallbackManager.Factory.create();
        if (FacebookSdk.isInitialized()) {
            facebookInitialized = true;
            LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Success is not reported here; loginListener hears it only after
                        // fetchUserInfo's Graph request completes.
                        fetchUserInfo(loginResult.getAccessToken());

                        //获取登录成功的时间
                        boolean isInstall = AppUtils.checkAppInstalled(context, "com.facebook.katana");
                        BiLogger.logSdkEventWithParams("platform_login_success",
                                EventParams.installTimeParams(ChannelType.LOGIN_FACE_BOOK.getChannelId(), System.currentTimeMillis() - loginStartTime, isInstall));
                    }

                    @Override
                    public void onCancel() {
                        // Cancel maps to LOGIN_CANCEL and errors map to LOGIN_FAIL with the
                        // exception text; both also log a failure event with the elapsed time.
                        loginListener.onLoginFailure(ChannelType.LOGIN_FACE_BOOK,
                            SDK_CALLBACK_CODES.LOGIN_CANCEL, "User cancel login");

                        //获取登录失败的时间
                        boolean isInstall = AppUtils.checkAppInstalled(context, "com.facebook.katana");
                        BiLogger.logSdkEventWithParams("platform_login_fail",
                                EventParams.installTimeMessageParams(ChannelType.LOGIN_FACE_BOOK.getChannelId(), System.currentTimeMillis() - loginStartTime, isInstall, "login cancel"));

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        loginListener.onLoginFailure(ChannelType.LOGIN_FACE_BOOK,
                            SDK_CALLBACK_CODES.LOGIN_FAIL, exception.toString());

                        //获取登录失败的时间
                        boolean isInstall = AppUtils.checkAppInstalled(context, "com.facebook.katana");
                        BiLogger.logSdkEventWithParams("platform_login_fail",
                                EventParams.installTimeMessageParams(ChannelType.LOGIN_FACE_BOOK.getChannelId(), System.currentTimeMillis() - loginStartTime, isInstall, exception.getMessage()));
                    }
                });
        } else {
            // facebookInitialized stays false, so login, friends, session and profile calls on
            // this instance report failure or an empty result.
            LogUtils.d("Facebook is not initialized.");

        }
    }

    @Override
    public void setLoginResultCallback(LoginResultCallback listener) {
        if (listener == null) {
            LogUtils.e("Facebook登录-OnChannelLoginListener 为null");
            return;
        }

        if (!facebookLoginEnabled) {
            listener.onLoginFailure(ChannelType.LOGIN_FACE_BOOK,
                SDK_CALLBACK_CODES.INTERNAL_ERROR, "Disable the facebook login");
            return;
        }

        if (!facebookInitialized) {
            listener.onLoginFailure(ChannelType.LOGIN_FACE_BOOK,
                SDK_CALLBACK_CODES.INTERNAL_ERROR, "Facebook is not init success.");
            return;
        }

        loginListener = listener;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Only presence and expiry are checked here; data-access expiry is not, unlike
        // isSessionExpired and setUserInfoCallback.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn) {
            LogUtils.d("Facebook accessToken还没过期");
            // The refresh runs asynchronously, so fetchUserInfo goes ahead with the token object
            // held right now.
            AccessToken.refreshCurrentAccessTokenAsync();
            fetchUserInfo(accessToken);
            if (GameConfig.INSTANCE.getDebug()) {
                DebugViewManager
                        .logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_LOGIN, "true");
            }
        } else {
            // Needs an Activity because retrieveLoginStatus takes a context; the fragment's
            // activity is used when no activity is held.
            Activity curActivity = activity != null ? activity : (fragment != null ? fragment.getActivity() : null);
            if (curActivity != null) {
                LoginManager.getInstance()
                    .retrieveLoginStatus(curActivity, new LoginStatusCallback() {
                        @Override
                        public void onCompleted(AccessToken accessToken) {
                            LogUtils.d("Facebook retrieveLoginStatus onCompleted.");
                            fetchUserInfo(accessToken);
                        }

                        @Override
                        public void onFailure() {
                            LogUtils.d("Facebook retrieveLoginStatus onFailure.");
                            loginWithReadPermissions();
                        }

                        @Override
                        public void onError(Exception e) {
                            LogUtils.d("Facebook retrieveLoginStatus onError.");
                            loginWithReadPermissions();
                        }
                    });
            } else {
                // With no activity the login is not attempted at all and the listener gets
                // LOGIN_FAIL.
                listener.onLoginFailure(ChannelType.LOGIN_FACE_BOOK,
                        SDK_CALLBACK_CODES.LOGIN_FAIL, "The context is null.");

                if (GameConfig.INSTANCE.getDebug()) {
                    DebugViewManager
                            .logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_LOGIN, "false");
                }
            }
        }
    }

    /**
     * Gates run in order with distinct codes: login disabled, friends disabled, SDK not
     * initialized. With an invalid token it logs in first through setLoginResultCallback, whose
     * temporary listener replaces any earlier loginListener, and every login failure is reported
     * as LOGIN_FAIL whatever the original code.
     */
    public void queryFriends(int limit, String pageAfter, SdkQueryFacebookFriendsCallback callback){
        if (!facebookLoginEnabled) {
            callback.onFailure(SDK_CALLBACK_CODES.DISABLE_FACEBOOK_LOGIN,
                    "游戏关闭了Facebook登录，不支持查询好友列表");
            return;
        }

        if (!GameConfig.INSTANCE.isEnableGetFacebookFriends()){
            callback.onFailure(SDK_CALLBACK_CODES.DISABLE_GET_FACEBOOK_FRIENDS,
                    "游戏关闭了获取Facebook好友列表功能");
            return;
        }

        if (!facebookInitialized) {
            callback.onFailure(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Facebook is not init success.");
            return;
        }


        // A negative limit or empty pageAfter is passed through to requestFriends, which handles
        // both.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (!isLoggedIn) {
            LogUtils.d("token过期，先登录");
            setLoginResultCallback(new LoginResultCallback() {
                @Override
                public void onLoginSuccess(ChannelType type, Map<String, Object> params) {
                    LogUtils.d("登录成功，调用api获取好友列表");
                    requestFriends(limit, pageAfter, callback);
                }

                @Override
                public void onLoginFailure(ChannelType type, int errorCode, String msg) {
                    callback.onFailure(SDK_CALLBACK_CODES.LOGIN_FAIL, "Facebook login fail");
                }
            });
        } else {
            LogUtils.d("token没过期，直接查询");
            requestFriends(limit, pageAfter, callback);
        }
    }

    @Override
    public void setLogoutCallback(LogoutCallback callback) {
        // Signs out of the SDK only when both flags are true, yet the callback and the debug reset
        // run in every case, so callers always see onLogout.
        if (facebookInitialized && facebookLoginEnabled) {
            LoginManager.getInstance().logOut();
        }
        if (callback != null) {
            callback.onLogout();
        }
        if (GameConfig.INSTANCE.getDebug()) {
            DebugViewManager
                    .logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_LOGIN, "false");
        }

    }

    /**
     * Returns true when the SDK is not initialized or the token is missing, expired or data-access
     * expired; it is false only when all three checks pass.
     */
    @Override
    public boolean isSessionExpired() {
        if (!facebookInitialized) {
            return true;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return !(accessToken != null && !accessToken.isExpired() && !accessToken
            .isDataAccessExpired());
    }

    /**
     * Loads the profile without starting a login. The callback must be non-null; it gets null when
     * the SDK is not initialized or the session is invalid.
     */
    @Override
    public void setUserInfoCallback(final UserInfoCallback callback) {
        if (!facebookInitialized) {
            LogUtils.d("Facebook is not init success. getChannelUserInfo failed.");
            callback.onUserInfo(null);
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired()
            && !accessToken.isDataAccessExpired();
        if (isLoggedIn) {
            GraphRequest request = new GraphRequest(
                accessToken,
                accessToken.getUserId(),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        LogUtils.d(response.toString());
                        JSONObject data = response.getJSONObject();
                        Map<String, Object> params = new HashMap<>();
                        // When parsing yields no user the callback still receives an empty map,
                        // which separates a failed request from the null given for no session.
                        FacebookUser user = FacebookUser.format(data);
                        if (user != null) {
                            params.put("user_name", user.getName());
                            params.put("user_first_name", user.getFirstName());
                            params.put("user_last_name", user.getLastName());
                            params.put("user_icon_url", user.getPictureUrl());
                            params.put("user_account", user.getEmail());
                        }
                        LogUtils.d(params.toString());
                        // The callback fires before the auth-cancel check, so on that error the
                        // caller first gets the map built from whatever came back and then
                        // onAuthCancel.
                        callback.onUserInfo(params);
                        if (authCancelListener != null) {
                            FacebookRequestError errorData = response.getError();
                            // Only the single code/subcode pair below reaches authCancelListener;
                            // any other Graph error shows up only as missing map entries.
                            if(errorData != null) {
                                //fb 授权取消
                                if (errorData.getErrorCode() == 190 && errorData.getSubErrorCode() == 458){
                                    authCancelListener.onAuthCancel(ChannelType.LOGIN_FACE_BOOK,
                                            errorData.getErrorCode(), errorData.getErrorMessage());
                                }
                            }
                        }
                    }
                });
            Bundle parameters = new Bundle();
            // Same field list as fetchUserInfo, with the picture sized at 256 by 256.
            parameters.putString("fields", "id,name,first_name,last_name,picture.width(256).height(256),email");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            callback.onUserInfo(null);
        }
    }

    @Override
    public void setAuthCancelListener(AuthCancelListener listener) {
        authCancelListener = listener;
    }

    /**
     * The map is seeded with token and user_id before the request, so loginListener.onLoginSuccess
     * is called even when the Graph request fails or parsing returns null; in that case only these
     * two keys are present.
     */
    private void fetchUserInfo(AccessToken accessToken) {
        final Map<String, Object> params = new HashMap<>();
        params.put("token", accessToken.getToken());
        params.put("user_id", accessToken.getUserId());

        GraphRequest request = new GraphRequest(
            accessToken,
            accessToken.getUserId(),
            null,
            HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    LogUtils.d(response.toString());
                    JSONObject data = response.getJSONObject();
                    FacebookUser user = FacebookUser.format(data);
                    if (user != null) {
                        params.put("user_name", user.getName());
                        params.put("user_first_name", user.getFirstName());
                        params.put("user_last_name", user.getLastName());
                        params.put("user_icon_url", user.getPictureUrl());
                        params.put("user_account", user.getEmail());
                    }
                    // 日志中不输出token
                    Map<String, Object> logParams = new HashMap<>(params);
                    // Only the copy loses the token; the map passed to loginListener still carries
                    // it.
                    logParams.remove("token");
                    LogUtils.d(logParams.toString());
                    loginListener.onLoginSuccess(ChannelType.LOGIN_FACE_BOOK, params);
                    if (GameConfig.INSTANCE.getDebug()) {
                        DebugViewManager
                                .logIgnoreInit(LogType.CHECK_TOOL, ToolsType.FB_LOGIN, "true");
                    }
                }

            }
        );

        // 获取用户id、姓名、头像地址、邮箱
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,picture.width(256).height(256),email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * @param limit    每次获取的数据项
     * @param pageAfter 从哪里开始
     * @param callback 结果回调
     */
    private void requestFriends(int limit, String pageAfter, SdkQueryFacebookFriendsCallback callback) {

        // Uses whatever token is current when called, so queryFriends must have ensured a valid
        // login first.
        GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                        // Failures use -1 when there is no response or no body and no error;
                        // otherwise the Graph error code and message, with a placeholder when the
                        // message is null.
                        if (graphResponse == null) {
                            callback.onFailure(-1, "graph response is null.");
                            return;
                        }
                        LogUtils.d(graphResponse.toString());
                        JSONObject obj = graphResponse.getJSONObject();
                        if (obj == null) {
                            FacebookRequestError error = graphResponse.getError();
                            if (error != null) {
                                String msg = error.getErrorMessage();
                                if (msg == null) {
                                    msg = "error is null";
                                }
                                callback.onFailure(error.getErrorCode(), msg);
                            } else {
                                callback.onFailure(-1, "graph response data is null.");
                            }
                            return;
                        }

                        //获取下一页查询的位置信息
                        String after = "";
                        JSONObject paging = obj.optJSONObject("paging");
                        if (paging != null){
                            // A cursor is taken only when both cursors and next exist, so on the
                            // last page "after" stays empty and hasMore is false; a page with next
                            // and after "abc" gives after "abc" and hasMore true.
                            if (paging.has("cursors") && paging.has("next")){
                                JSONObject cursors = paging.optJSONObject("cursors");
                                if (cursors != null) {
                                    after = cursors.optString("after");
                                }
                            }
                        }
                        // The third argument is the has-more flag, derived from whether an after
                        // cursor was found.
                        callback.onResult(FacebookUser.format(jsonArray), after, !TextUtils.isEmpty(after));
                    }
        });

        //每次默认查询10条数据
        int  limitCount = limit < 0 ? 10 : limit;
        Bundle graphParam = new Bundle();
        // Only negative limits become 10; zero and positive values are sent as given, e.g. 25
        // becomes "25".
        graphParam.putString("limit", String.valueOf(limitCount));
        graphParam.putString("fields", "picture.width(256).height(256),id,name,first_name,last_name,email");
        //指定了pageAfter时才从该位置继续查询
        if (!TextUtils.isEmpty(pageAfter)) {
            LogUtils.d("从pageAfter开始查询： " + pageAfter);
            // pretty and after are only sent when continuing from a cursor; the first page starts
            // from the beginning.
            graphParam.putString("pretty", "0");
            graphParam.putString("after", pageAfter);
        }

        graphRequest.setParameters(graphParam);
        // Parameters are set after the request is built with its callback and must be in place
        // before executeAsync.
        graphRequest.executeAsync();


    }

    /**
     * The host must call this from its own activity result; the enabled check matters because
     * callbackManager exists only when login is enabled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!facebookLoginEnabled) {
            LogUtils.i("FacebookLogin is close, don't need to handle onActivityResult.");
            return;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Despite the name it queries /me/permissions and reports every outcome through
     * onLoginSuccess; the JSON "success" field says whether it worked, and failures carry an empty
     * "data" list and a "msg".
     */
    @Override
    public void setLoginSuccessListener(LoginSuccessListener listener){
        Map<String, Object> initFBFailedResult = new HashMap<>();
        if (!facebookInitialized) {
            initFBFailedResult.put("success",Boolean.FALSE);
            initFBFailedResult.put("data",new ArrayList<>());
            initFBFailedResult.put("msg","Facebook is init failed.");
            listener.onLoginSuccess(ChannelType.LOGIN_FACE_BOOK,new JSONObject(initFBFailedResult));
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        // Unlike isSessionExpired, data-access expiry does not block the permission query.
        if (!isLoggedIn){
            initFBFailedResult.put("success",Boolean.FALSE);
            initFBFailedResult.put("data",new ArrayList<>());
            initFBFailedResult.put("msg","fb accessToken is null or expired.");
            listener.onLoginSuccess(ChannelType.LOGIN_FACE_BOOK,new JSONObject(initFBFailedResult));
            return;
        }
        GraphRequest requestPermission = GraphRequest.newGraphPathRequest(
                accessToken,
                "/me/permissions",
                response -> {
                    LogUtils.d("queryUserPermissions: " + response.toString());
                    JSONObject obj = response.getJSONObject();

                    // On success the Graph body is passed back with success and msg added to it.
                    if (response.getError() == null && obj != null) {
                        try {
                            obj.put("success", true);
                            obj.put("msg", "success");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        listener.onLoginSuccess(ChannelType.LOGIN_FACE_BOOK,obj);
                    } else {
                        // Fills the same map created at the method start, which the lambda
                        // captures; it was unused on this path until now.
                        initFBFailedResult.put("success",Boolean.FALSE);
                        initFBFailedResult.put("data",new ArrayList<>());
                        if(response.getError() != null){
                            initFBFailedResult.put("msg",response.getError().getErrorMessage());
                        }else{
                            initFBFailedResult.put("msg","fb return data is null.");
                        }
                        listener.onLoginSuccess(ChannelType.LOGIN_FACE_BOOK,new JSONObject(initFBFailedResult));
                    }
                }
        );
        requestPermission.executeAsync();
    }
}
