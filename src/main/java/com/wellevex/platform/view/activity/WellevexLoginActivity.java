/*
 * Drives one form through three modes: setMode shows or hides the password, content, privacy and
 * links views and relabels the title and submit button, and onClick sends the submit button to the
 * presenter of the current mode. The presenters read the fields back through the LoginView,
 * RegisterView and SendEmailView getters and answer through the callbacks at the end of the class.
 * mResultDelivered records that a user was handed over, so onDestroy reports a cancel only when
 * the screen finishes without one.
 */
package com.wellevex.platform.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.LoginManager2;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.presenter.AccountPresenter;
import com.wellevex.platform.presenter.AgeGatePresenter;
import com.wellevex.platform.presenter.ContactUsPresenter;
import com.wellevex.platform.view.LoginView;
import com.wellevex.platform.view.RegisterView;
import com.wellevex.platform.view.SendEmailView;
import com.wellevex.platform.widget.AccountInputFilter;
import com.wellevex.platform.widget.PasswordInputFilter;

/**
 * The mail login screen that LoginDelegateActivity starts. One screen with three modes: login,
 * register (reached through the age gate) and contact us; "forgot password" opens
 * WellevexResetPasswordActivity. The result goes to LoginManager2: the user on success, a failure
 * when the screen is closed without one.
 */
public class WellevexLoginActivity extends BaseActivity implements View.OnClickListener, LoginView, RegisterView,
        SendEmailView {

    /**
     * Marks the reset password screen's answer in onActivityResult.
     */
    private static final int REQUEST_CODE_RESET_PASSWORD = 1002;
    /**
     * Message passed to LoginManager2.onFailure when the screen finishes with no user delivered.
     */
    private static final String LOGIN_CANCEL_MSG = "login cancel";

    private static final int MODE_LOGIN = 0;
    private static final int MODE_REGISTER = 1;
    private static final int MODE_CONTACT = 2;

    /**
     * Current mode, read by onClick and onBackPressed; onCreate sets it to login through setMode.
     */
    private int mMode = MODE_LOGIN;
    /**
     * Set only in onAccountSuccess, before finish, so the onDestroy that follows does not also
     * report a failure.
     */
    private boolean mResultDelivered;
    private AccountPresenter mAccountPresenter;
    private AgeGatePresenter mAgeGatePresenter;
    private ContactUsPresenter mContactUsPresenter;

    private TextView mTvTitle;
    private EditText mEtAccount;
    private EditText mEtPassword;
    private EditText mEtContent;
    private CheckBox mCbPrivacy;
    private Button mBtnSubmit;
    private View mLinks;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wellevex_login;
    }

    @Override
    protected int getRootContainerViewGroupId() {
        return R.id.view_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTvTitle = findViewById(R.id.tv_title);
        mEtAccount = findViewById(R.id.et_account);
        mEtPassword = findViewById(R.id.et_password);
        mEtContent = findViewById(R.id.et_content);
        mCbPrivacy = findViewById(R.id.cb_privacy);
        mBtnSubmit = findViewById(R.id.btn_submit);
        mLinks = findViewById(R.id.links);
        TextView tvRegister = findViewById(R.id.tv_register);
        TextView tvForgot = findViewById(R.id.tv_forgot_password);
        TextView tvContact = findViewById(R.id.tv_contact_us);

        mEtAccount.setHint(getLocalString(R.string.wellevex_enter_email_hint));
        mEtPassword.setHint(getLocalString(R.string.wellevex_enter_password_hint));
        mEtContent.setHint(getLocalString(R.string.wellevex_contact_content_hint));
        // The account filter drops whitespace as text is typed or pasted; the password field has
        // its own filter.
        mEtAccount.setFilters(new InputFilter[]{new AccountInputFilter()});
        mEtPassword.setFilters(new InputFilter[]{new PasswordInputFilter()});
        mCbPrivacy.setText(getLocalString(R.string.wellevex_accept_privacy));
        tvRegister.setText(getLocalString(R.string.wellevex_register_title));
        tvForgot.setText(getLocalString(R.string.wellevex_forgot_password));
        tvContact.setText(getLocalString(R.string.wellevex_contact_us));

        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForgot.setOnClickListener(this);
        tvContact.setOnClickListener(this);

        // Each presenter gets this activity as its view; all three are detached again in
        // onDestroy.
        mAccountPresenter = new AccountPresenter(this);
        mAccountPresenter.setView(this);
        mAgeGatePresenter = new AgeGatePresenter(this);
        mAgeGatePresenter.setView(this);
        mContactUsPresenter = new ContactUsPresenter(this);
        mContactUsPresenter.setView(this);
        // Runs after every view lookup above, because setMode changes their visibility and text.
        setMode(MODE_LOGIN);
    }

    /**
     * Example: MODE_CONTACT hides the password, privacy box and links, shows the content field,
     * and titles the screen "contact us" with a "send" button.
     */
    private void setMode(int mode) {
        mMode = mode;
        mEtPassword.setVisibility(mode == MODE_CONTACT ? View.GONE : View.VISIBLE);
        mEtContent.setVisibility(mode == MODE_CONTACT ? View.VISIBLE : View.GONE);
        mCbPrivacy.setVisibility(mode == MODE_REGISTER ? View.VISIBLE : View.GONE);
        mLinks.setVisibility(mode == MODE_LOGIN ? View.VISIBLE : View.GONE);
        switch (mode) {
            case MODE_REGISTER:
                mTvTitle.setText(getLocalString(R.string.wellevex_register_title));
                mBtnSubmit.setText(getLocalString(R.string.wellevex_register_title));
                break;
            case MODE_CONTACT:
                mTvTitle.setText(getLocalString(R.string.wellevex_contact_us));
                mBtnSubmit.setText(getLocalString(R.string.wellevex_btn_send));
                break;
            default:
                mTvTitle.setText(getLocalString(R.string.wellevex_login_title));
                mBtnSubmit.setText(getLocalString(R.string.wellevex_login_title));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            onBackPressed();
        } else if (id == R.id.btn_submit) {
            // The same submit button does three jobs: register in register mode, send the message
            // in contact mode, and login in any other mode.
            if (mMode == MODE_REGISTER) {
                mAccountPresenter.register();
            } else if (mMode == MODE_CONTACT) {
                mContactUsPresenter.submit();
            } else {
                mAccountPresenter.login();
            }
        } else if (id == R.id.tv_register) {
            // Does not switch mode itself: the age gate presenter answers with goRegister, which
            // opens register mode, or goRegisterFailure, which shows a toast.
            mAgeGatePresenter.onRegisterClick();
        } else if (id == R.id.tv_forgot_password) {
            Intent intent = new Intent(this, WellevexResetPasswordActivity.class);
            // The current trimmed account goes along so the reset screen can start from it.
            intent.putExtra("account", getAccount());
            startActivityForResult(intent, REQUEST_CODE_RESET_PASSWORD);
        } else if (id == R.id.tv_contact_us) {
            setMode(MODE_CONTACT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a reset the account comes back filled in, ready for the new password.
        if (requestCode == REQUEST_CODE_RESET_PASSWORD && resultCode == Activity.RESULT_OK && data != null) {
            String account = data.getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                mEtAccount.setText(account);
            }
            // The password is cleared even when no account comes back, since the old one no longer
            // applies.
            mEtPassword.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves register and contact us for the login mode; from login it closes the screen.
        if (mMode != MODE_LOGIN) {
            setMode(MODE_LOGIN);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAccountPresenter.detachView();
        mAgeGatePresenter.detachView();
        mContactUsPresenter.detachView();
        // isFinishing is false when the activity is only recreated, such as on rotation, so a
        // cancel is reported only when the screen really closes without a user.
        if (isFinishing() && !mResultDelivered) {
            LoginManager2.getInstance().onFailure(LOGIN_CANCEL_MSG);
        }
    }

    @Override
    public String getAccount() {
        // Trimmed; getEmail returns the same value, so contact mode reuses the account field as
        // the reply address.
        return mEtAccount.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Trimmed before the presenters see it.
        return mEtPassword.getText().toString().trim();
    }

    @Override
    public boolean getAcceptPrivacyState() {
        return mCbPrivacy.isChecked();
    }

    @Override
    public void onAccountSuccess(WellevexUser user) {
        // Order matters: the flag is set before finish, because finish leads to onDestroy, which
        // checks it.
        mResultDelivered = true;
        LoginManager2.getInstance().onSuccess(user);
        finish();
    }

    @Override
    public void onAccountFailure(String message) {
        ToastUtils.showToast(this, message);
    }

    @Override
    public void goRegister() {
        // Called by the age gate presenter when the user may register.
        setMode(MODE_REGISTER);
    }

    @Override
    public void goRegisterFailure(String message) {
        ToastUtils.showToast(this, message);
    }

    @Override
    public String getEmail() {
        return getAccount();
    }

    @Override
    public String getContent() {
        return mEtContent.getText().toString().trim();
    }

    @Override
    public void sendEmailSuccess() {
        ToastUtils.showToast(this, getLocalString(R.string.wellevex_send_email_success));
        // After a sent message the content is cleared and the form goes back to login mode.
        mEtContent.setText("");
        setMode(MODE_LOGIN);
    }

    @Override
    public void sendEmailFailed(String message) {
        ToastUtils.showToast(this, message);
    }
}
