/*
 * Drives a three-step email password reset for a ForgetPasswordView: sendCode, then checkCode,
 * then resetPassword. Each step reads input from the attached view. Bad input is rejected through
 * that step's failure method, and no request is made. Otherwise the step logs an analytics step
 * number, shows loading and hands the work to ResetPasswordModel. The model's callback hides
 * loading and reports success or the model's message. attachView must be called before any step,
 * since every step reads the view at once. detachView sets the view to null so that late callbacks
 * are dropped.
 */
package com.wellevex.platform.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.common.utils.TextCheckUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.model.ModelCallback;
import com.wellevex.platform.model.ResetPasswordModel;
import com.wellevex.platform.util.ResourceManager;
import com.wellevex.platform.view.ForgetPasswordView;

public class ForgetPasswordPresenter {

    private ForgetPasswordView view;
    private ResetPasswordModel model;
    private ResourceManager resources;

    public ForgetPasswordPresenter(Context context) {
        this.model = new ResetPasswordModel(context);
        this.resources = ResourceManager.getInstance();
    }

    public void attachView(ForgetPasswordView view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    /**
     * Step 1: the account must be non-empty and pass the email check before the model is asked to
     * send a code to it.
     */
    public void sendCode() {
        String account = view.getAccount();
        if (TextUtils.isEmpty(account)) {
            view.sendCodeFailure(resources.getString(R.string.wellevex_input_error_account_empty));
            return;
        }

        if (!TextCheckUtils.isEmail(account)) {
            view.sendCodeFailure(resources.getString(R.string.wellevex_input_error_email_illegal));
            return;
        }

        BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(1));

        view.showLoading("");
        model.sendEmailCode(account, new ModelCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // The view may have been detached while the request ran, so returning here leaves
                // a screen that is gone untouched, including its loading indicator.
                if (view == null) return;
                view.hideLoading();
                view.sendCodeSuccess();
            }

            @Override
            public void onFailure(String message) {
                if (view == null) return;
                view.hideLoading();
                view.sendCodeFailure(message);
            }
        });
    }

    public void checkCode() {
        String account = view.getAccount();
        if (TextUtils.isEmpty(account)) {
            view.checkCodeFailure(resources.getString(R.string.wellevex_input_error_account_empty));
            return;
        }

        if (!TextCheckUtils.isEmail(account)) {
            view.checkCodeFailure(resources.getString(R.string.wellevex_input_error_email_illegal));
            return;
        }
        // The code is only checked for emptiness here; whether it is correct is left to the
        // model's checkEmailCode.
        String code = view.getCode();
        if (TextUtils.isEmpty(code)) {
            view.checkCodeFailure(resources.getString(R.string.wellevex_verify_code_fail));
            return;
        }

        BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(2));

        view.showLoading("");
        model.checkEmailCode(account, code, new ModelCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                if (view == null) return;
                view.hideLoading();
                view.checkCodeSuccess();
            }

            @Override
            public void onFailure(String message) {
                if (view == null) return;
                view.hideLoading();
                view.checkCodeFailure(message);
            }
        });
    }

    /**
     * Step 3 does not re-validate the account or the code; it sends whatever the view still holds
     * from the earlier steps.
     */
    public void resetPassword() {
        String account = view.getAccount();
        String code = view.getCode();
        // All spaces are removed before the length checks. So " a b c d e f " becomes "abcdef" (6
        // chars) and passes, while five letters padded with spaces fail the 6-char minimum; 32 is
        // the inclusive maximum.
        String password = view.getPassword().replaceAll(" ", "");
        if (TextUtils.isEmpty(password)) {
            view.resetPasswordFailure(resources.getString(R.string.wellevex_input_error_password_empty));
            return;
        }
        if (password.length() < 6) {
            view.resetPasswordFailure(resources.getString(R.string.wellevex_input_error_password_illegal_char_less));
            return;
        }
        if (password.length() > 32) {
            view.resetPasswordFailure(resources.getString(R.string.wellevex_input_error_password_illegal_char_more));
            return;
        }

        // The confirmation is stripped the same way, so the two fields still match when they
        // differ only in spaces.
        String rePassword = view.getRePassword().replaceAll(" ", "");
        if (!TextUtils.equals(rePassword, password)) {
            view.resetPasswordFailure(resources.getString(R.string.wellevex_reset_re_password_fail));
            return;
        }

        BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(3));

        view.showLoading("");
        model.resetPassword(account, code, password, new ModelCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                // Step 4 is logged before the view check, so a completed reset is recorded even
                // after the screen has been detached.
                BiLogger.getInstance().logEvent("wellevex_forget", BiParams.stepParams(4));
                if (view == null) return;
                view.hideLoading();
                view.resetPasswordSuccess();
            }

            @Override
            public void onFailure(String message) {
                if (view == null) return;
                view.hideLoading();
                view.resetPasswordFailure(message);
            }
        });
    }
}
