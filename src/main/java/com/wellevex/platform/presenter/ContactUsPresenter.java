/*
 * Validates the contact form in a SendEmailView, content first and then email, and sends it
 * through ContactUsModel, showing a loading state until the model answers. Each rejected check
 * shows a message, logs a failure event with code 0 and stops; a failure from the model logs code
 * 1 instead. Results that arrive after detachView only log analytics.
 */
package com.wellevex.platform.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.common.utils.TextCheckUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.model.ContactUsModel;
import com.wellevex.platform.model.ModelCallback;
import com.wellevex.platform.util.ResourceManager;
import com.wellevex.platform.view.SendEmailView;

public class ContactUsPresenter {
    private SendEmailView view;
    private ContactUsModel model;

    public ContactUsPresenter(Context appContext) {
        model = new ContactUsModel(appContext);
    }

    public void submit() {
        BiLogger.getInstance().logEvent("wellevex_contact_us_send");

        // view must be set first, since submit reads it without a null check.
        String content = view.getContent();
        if (TextUtils.isEmpty(content)) {
            view.sendEmailFailed(getString(R.string.wellevex_contact_content_hint));
            BiLogger.getInstance().logEvent("wellevex_contact_us_send_fail", BiParams.failureParams(0, "Please enter your questions or comments"));
            return;
        }

        // length() counts UTF-16 characters; content must be 10 to 1000 of them, so 9 fails here
        // and 1001 fails below.
        if (content.length() < 10) {
            view.sendEmailFailed(getString(R.string.wellevex_send_email_content_less_10));
            BiLogger.getInstance().logEvent("wellevex_contact_us_send_fail", BiParams.failureParams(0, "Your comment must be longer than ten words"));
            return;
        }

        if (content.length() > 1000) {
            view.sendEmailFailed(getString(R.string.wellevex_send_email_content_overflow));
            BiLogger.getInstance().logEvent("wellevex_contact_us_send_fail", BiParams.failureParams(0, "Your comment may not be longer than 1000 words"));
            return;
        }

        // Email is checked only after the content passes, so one submit shows at most one error.
        String email = view.getEmail();
        if (TextUtils.isEmpty(email)) {
            view.sendEmailFailed(getString(R.string.wellevex_enter_email_hint));
            BiLogger.getInstance().logEvent("wellevex_contact_us_send_fail", BiParams.failureParams(0, "Enter your email address."));
            return;
        }

        if (!TextCheckUtils.isEmail(email)) {
            view.sendEmailFailed(getString(R.string.wellevex_input_error_email_illegal));
            BiLogger.getInstance().logEvent("wellevex_contact_us_send_fail", BiParams.failureParams(0, "Please enter a valid email address."));
            return;
        }

        // Both model callbacks call hideLoading when a result arrives, unless the view was
        // detached.
        view.showLoading("");

        model.contactUs(email, content, new ModelCallback() {
            @Override
            public void onSuccess(Bundle success) {
                BiLogger.getInstance().logEvent("wellevex_contact_us_send_success");
                if (view == null) return;
                view.hideLoading();
                view.sendEmailSuccess();
            }

            @Override
            public void onFailure(String failure) {
                BiLogger.getInstance().logEvent("wellevex_contact_us_send_fail", BiParams.failureParams(1, failure));
                if (view == null) return;
                view.hideLoading();
                view.sendEmailFailed(failure);
            }
        });
    }

    public void setView(SendEmailView view) { this.view = view; }

    public void detachView() { this.view = null; }

    /**
     * Shortcut to the shared ResourceManager for message texts.
     */
    private String getString(int res) {
        return ResourceManager.getInstance().getString(res);
    }
}
