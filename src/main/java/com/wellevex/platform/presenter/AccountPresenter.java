/*
 * Validates the login or registration form held by a LoginView, starts the matching AccountModel
 * call, and turns its ModelCallback results into view updates and analytics events. The
 * registering flag, set just before each request, tells the shared onSuccess and onFailure which
 * flow an answer belongs to. It also decides whether the cached age range is reported after a new
 * registration. The view may be detached while a request runs; results then still log analytics
 * but skip the view.
 */
package com.wellevex.platform.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.TextCheckUtils;
import com.wellevex.network.HttpUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.constant.WellevexApiUrl;
import com.wellevex.platform.data.cache.CacheManager;
import com.wellevex.platform.model.AccountModel;
import com.wellevex.platform.model.ModelCallback;
import com.wellevex.platform.util.ResourceManager;
import com.wellevex.platform.view.LoginView;

import java.util.HashMap;

public class AccountPresenter implements ModelCallback {
    private Context context;
    private LoginView view;
    private AccountModel model;
    /**
     * Set true only when register() sends a request and false when login() does; both callback
     * methods read it.
     */
    private boolean registering = false;
    private ResourceManager resourceHelper = ResourceManager.getInstance();

    public AccountPresenter(Context context){
        this.model = new AccountModel(context);
        this.context = context;
    }

    public void setView(LoginView view){
        this.view = view;
    }

    /**
     * Login
     */
    public void login(){
        BiLogger.getInstance().logEvent("wellevex_login");

        // view must be set before login or register, since both read it without a null check.
        String account = view.getAccount();
        // Login checks only for empty fields; the format and length rules apply to registration
        // alone.
        if (TextUtils.isEmpty(account)) {
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_account_empty));
            BiLogger.getInstance().logEvent("wellevex_login_fail", BiParams.failureParams(0, "Please enter your email address."));
            return;
        }

        String password = view.getPassword();
        if (TextUtils.isEmpty(password)) {
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_password_empty));
            BiLogger.getInstance().logEvent("wellevex_login_fail", BiParams.failureParams(0, "Please enter your password."));
            return;
        }

        // Set before the request so that the callback, which reads it, sees the right flow.
        registering = false;
        view.showLoading("");
        model.login(account, password, this);
    }

    public void detachView(){
        this.view = null;
    }

    public void register() {
        BiLogger.getInstance().logEvent("wellevex_register");

        // checkInput shows its own error and logs its own event when it fails.
        if (!checkInput()) { return; }

        String email = view.getAccount();
        String password = view.getPassword();
        boolean acceptState = view.getAcceptPrivacyState();
        // Privacy acceptance is checked after the field checks, so a form with an empty email
        // reports the email error first.
        if(!acceptState){
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_need_accept_privacy));
            BiLogger.getInstance().logEvent("wellevex_register_fail", BiParams.failureParams(0, "Please accept the ExampleCo EULA and Privacy Policy"));
            return;
        }

        registering = true;
        view.showLoading("");
        model.register(email, password,this);
    }

    @Override
    public void onFailure(String failure) {
        // The event is logged before the view check, so it is recorded even after detachView.
        BiLogger.getInstance().logEvent(registering ? "wellevex_register_fail" : "wellevex_login_fail", BiParams.failureParams(1, failure));
        if (this.view == null) return;
        view.hideLoading();
        view.onAccountFailure(failure);
    }

    private boolean checkInput(){
        String email = view.getAccount();

        if (TextUtils.isEmpty(email)) {
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_account_empty));
            BiLogger.getInstance().logEvent("wellevex_register_fail", BiParams.failureParams(0, "Please enter your email address."));
            return false;
        }

        if(!TextCheckUtils.isEmail(email)){
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_email_illegal));
            BiLogger.getInstance().logEvent("wellevex_register_fail", BiParams.failureParams(0, "Please enter a valid email address."));
            return false;
        }
        // Spaces are removed only for these checks, e.g. "ab cd ef" counts as 6 characters and
        // passes; register() reads the password again and sends it as typed.
        String password = view.getPassword().replaceAll(" ", "");

        if(TextUtils.isEmpty(password)){
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_password_empty));
            BiLogger.getInstance().logEvent("wellevex_register_fail", BiParams.failureParams(0, "Please enter your password."));
            return false;
        }
        // After spaces are removed, the allowed length is 6 to 32 inclusive: 5 fails here and 33
        // fails below.
        if(password.length() < 6){
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_password_illegal_char_less));
            BiLogger.getInstance().logEvent("wellevex_register_fail", BiParams.failureParams(0, "Your password must be longer than 6 characters."));
            return false;
        }
        if(password.length() > 32){
            view.onAccountFailure(resourceHelper.getString(R.string.wellevex_input_error_password_illegal_char_more));
            BiLogger.getInstance().logEvent("wellevex_register_fail", BiParams.failureParams(0, "Your password must be less than 32 characters."));
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(Bundle success) {
        BiLogger.getInstance().logEvent(registering ? "wellevex_register_success" : "wellevex_login_success");
        if(view == null) return;
        // Reads the key set by AccountModel's account callback, which puts it on every success of
        // login or register.
        WellevexUser wellevexUser = (WellevexUser) success.getSerializable("WellevexUser");
        // Only a registration reports the age; the report is started before the view is updated,
        // and its result is only logged.
        if (registering) {
            reportAgeInfo(wellevexUser);
        }
        view.hideLoading();
        view.onAccountSuccess(wellevexUser);
    }

    private void reportAgeInfo(WellevexUser user) {
        // The age range comes from the cache that the age gate dialog in AgeGatePresenter fills;
        // if the gate was skipped, nothing is sent.
        AgeInfo ageInfo = CacheManager.getInstance().getAgeInfo();
        if (ageInfo != null) {
            LogUtils.d("注册，需要上报年龄段给服务器: " + ageInfo.toJson());
            HashMap<String, Object> params = new HashMap<>();
            params.put("GJVID", user.getJvUserId());
            params.put("type", ageInfo.getType());
            params.put("age", ageInfo.getAge());

            // This post is not wrapped in onUiThread; its callbacks only write to the log.
            HttpUtils.post(WellevexApiUrl.getSaveAgeInfoUrl(), params, new HttpUtils.Callback() {
                @Override
                public void onFailure(int httpStatus, String msg) {
                    LogUtils.e("上传ageInfo失败：" + msg);
                }

                @Override
                public void onSuccess(String res) {
                    LogUtils.d("上传ageInfo成功");
                }
            });
        } else {
            LogUtils.d("年龄数据为空，不需要上传");
        }
    }
}
