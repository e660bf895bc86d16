/*
 * Runs a three-step password reset wizard in which the user enters an email, then a verification
 * code, then a new password twice. The mState field decides what the Next button asks the
 * presenter to do. Each success callback advances mState, swaps which inputs are visible and marks
 * the next step indicator as selected. Failure callbacks only show a toast and leave mState
 * unchanged, so pressing Next again retries the same step. The getters give the presenter the
 * trimmed field text through the view interface, and once the reset is complete the activity
 * returns the account to its caller as a result.
 */
package com.wellevex.platform.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.BiParams;
import com.wellevex.platform.presenter.ForgetPasswordPresenter;
import com.wellevex.platform.view.ForgetPasswordView;
import com.wellevex.platform.widget.AccountInputFilter;
import com.wellevex.platform.widget.PasswordInputFilter;

public class WellevexResetPasswordActivity extends BaseActivity implements View.OnClickListener, ForgetPasswordView {


    /**
     * Step values in wizard order; only the success callbacks move mState forward, one step at a
     * time.
     */
    private final int STATE_FIRST = 0;
    private final int STATE_HAS_SEND_CODE = 1;
    private final int STATE_VERIFY_CODE = 2;
    private final int STATE_RESET_PASSWORD_COMPLETE = 3;
    private int mState = STATE_FIRST;
    private ForgetPasswordPresenter mPresenter;
    private ImageView mIvEmailState;
    private ImageView mIvCodeState;
    private ImageView mIvResetState;
    private EditText mEtAccount;
    private EditText mEtCode;
    private View mViewPasswordArea;
    private View mViewRePasswordArea;
    private EditText mEtPassword;
    private EditText mEtRePassword;
    private ImageView mIvEye;
    private ImageView mIvEyeRe;
    private TextView mTvTip;
    private Button mBtnNext;
    private TextView mTvTitle;
    private TextView mTvCodeState;
    private TextView mTvResetState;

    /**
     * Called from onCreate before the presenter exists. It binds the views, sets localized text
     * and hides the code and password inputs, so only the email field shows at first.
     */
    private void initView() {
        mIvEmailState = findViewById(R.id.iv_state_1);
        mIvCodeState = findViewById(R.id.iv_state_2);
        mIvResetState = findViewById(R.id.iv_state_3);
        mEtAccount = findViewById(R.id.et_account);
        mEtCode = findViewById(R.id.et_code);
        mViewPasswordArea = findViewById(R.id.password_area);
        mViewRePasswordArea = findViewById(R.id.password_area_re);
        mEtPassword = findViewById(R.id.et_password);
        mEtRePassword = findViewById(R.id.et_password_re);
        mEtAccount.setHint(getLocalString(R.string.wellevex_enter_email_hint));
        mEtCode.setHint(getLocalString(R.string.wellevex_enter_verify_code_hint));
        mEtPassword.setHint(getLocalString(R.string.wellevex_enter_new_password_hint));
        mEtRePassword.setHint(getLocalString(R.string.wellevex_re_enter_new_password_hint));
        mEtAccount.setFilters(new InputFilter[]{new AccountInputFilter()});
        // The code field reuses the account filter rather than the password filter.
        mEtCode.setFilters(new InputFilter[]{new AccountInputFilter()});
        mEtPassword.setFilters(new InputFilter[]{new PasswordInputFilter()});
        mEtRePassword.setFilters(new InputFilter[]{new PasswordInputFilter()});

        mIvEye = findViewById(R.id.iv_eye);
        mIvEyeRe = findViewById(R.id.iv_eye_re);
        mIvEye.setOnClickListener(this);
        mIvEyeRe.setOnClickListener(this);
        mTvTitle = findViewById(R.id.tv_title);
        mTvTitle.setText(getLocalString(R.string.wellevex_forgot_password));
        TextView tvState1 = findViewById(R.id.tv_state_1);
        mTvCodeState = findViewById(R.id.tv_state_2);
        mTvResetState = findViewById(R.id.tv_state_3);
        // Only the first step label starts selected; the other indicators are selected later by
        // sendCodeSuccess, checkCodeSuccess and resetPasswordSuccess.
        tvState1.setSelected(true);
        tvState1.setText(getLocalString(R.string.wellevex_reset_state1));
        mTvCodeState.setText(getLocalString(R.string.wellevex_reset_state2));
        mTvResetState.setText(getLocalString(R.string.wellevex_reset_state3));

        mTvTip = findViewById(R.id.tv_state_tip);
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips1));
        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setText(getLocalString(R.string.wellevex_btn_next));
        mBtnNext.setOnClickListener(this);
        mEtCode.setVisibility(View.GONE);
        mViewPasswordArea.setVisibility(View.GONE);
        mViewRePasswordArea.setVisibility(View.GONE);
    }


    @Override
    public void sendCodeSuccess() {
        // From here the next Next click calls checkCode instead of sendCode.
        mState = STATE_HAS_SEND_CODE;
        mEtAccount.setVisibility(View.GONE);
        mEtCode.setVisibility(View.VISIBLE);
        mTvCodeState.setSelected(true);
        mIvEmailState.setSelected(true);
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips2));
    }

    @Override
    public void sendCodeFailure(String errMsg) {
        // mState stays at STATE_FIRST, so the next Next click sends the code again.
        ToastUtils.showToast(this, errMsg);
    }

    @Override
    public void checkCodeSuccess() {
        // From here Next calls resetPassword, which reads both password fields through the
        // getters.
        mState = STATE_VERIFY_CODE;
        mEtCode.setVisibility(View.GONE);
        mViewPasswordArea.setVisibility(View.VISIBLE);
        mViewRePasswordArea.setVisibility(View.VISIBLE);
        mTvResetState.setSelected(true);
        mIvCodeState.setSelected(true);
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips3));
    }

    @Override
    public void checkCodeFailure(String errMsg) {
        ToastUtils.showToast(this, errMsg);
    }

    @Override
    public void resetPasswordSuccess() {
        // After this the password areas are hidden and Next is relabeled, so the next click ends
        // the activity with a result instead of calling the presenter.
        mTvTitle.setText(getLocalString(R.string.wellevex_complete_title));
        mState = STATE_RESET_PASSWORD_COMPLETE;
        mIvResetState.setSelected(true);
        mViewPasswordArea.setVisibility(View.GONE);
        mViewRePasswordArea.setVisibility(View.GONE);
        mBtnNext.setText(getLocalString(R.string.wellevex_btn_go_login));
        mTvTip.setText(getLocalString(R.string.wellevex_reset_tips4));

    }

    @Override
    public void resetPasswordFailure(String errMsg) {
        ToastUtils.showToast(this, errMsg);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_wellevex_reset_password;
    }

    @Override
    protected int getRootContainerViewGroupId() {
        return R.id.view_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Prefills the email from the "account" extra; a null or empty value leaves the field
        // blank.
        if (getIntent() != null) {
            String account = getIntent().getStringExtra("account");
            if (!TextUtils.isEmpty(account)) {
                mEtAccount.setText(account);
            }
        }
        // Created after initView, so every view the callbacks touch is already bound; it is
        // detached again in onDestroy.
        mPresenter = new ForgetPasswordPresenter(this);
        mPresenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against mPresenter never having been assigned.
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key logs the same close event as the on-screen back button.
        BiLogger.getInstance().logEvent("wellevex_close", BiParams.viewTypeParams(3));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            BiLogger.getInstance().logEvent("wellevex_close", BiParams.viewTypeParams(3));
            finish();
        } else if (id == R.id.btn_next) {
            // The same button drives every step; mState picks which presenter call a click makes.
            switch (mState) {
                case STATE_FIRST:
                    mPresenter.sendCode();
                    break;
                case STATE_HAS_SEND_CODE:
                    mPresenter.checkCode();
                    break;
                case STATE_VERIFY_CODE:
                    mPresenter.resetPassword();
                    break;

                case STATE_RESET_PASSWORD_COMPLETE:
                    // Hands the trimmed account back with RESULT_OK before finishing.
                    Intent intent = new Intent();
                    intent.putExtra("account", getAccount());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        } else if (id == R.id.iv_eye) {
            // A selected eye means the text is shown, so clicking it masks the text again;
            // otherwise it shows the plain text. Changing the transformation can move the cursor,
            // so the cursor is then put at the end of the trimmed text and the eye state is
            // flipped.
            mEtPassword.setTransformationMethod(mIvEye.isSelected() ? PasswordTransformationMethod.getInstance() :
                    HideReturnsTransformationMethod.getInstance());
            mEtPassword.setSelection(getPassword().length());
            mIvEye.setSelected(!mIvEye.isSelected());
        } else if (id == R.id.iv_eye_re) {
            // Same toggle as above, applied to the repeat password field and its own eye icon.
            mEtRePassword.setTransformationMethod(mIvEyeRe.isSelected() ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
            mEtRePassword.setSelection(getRePassword().length());
            mIvEyeRe.setSelected(!mIvEyeRe.isSelected());
        }

    }

    @Override
    public String getAccount() {
        // Trimmed so surrounding whitespace never reaches the presenter; the other getters work
        // the same way.
        return mEtAccount.getText().toString().trim();
    }

    @Override
    public String getCode() {
        return mEtCode.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        return mEtPassword.getText().toString().trim();
    }

    @Override
    public String getRePassword() {
        return mEtRePassword.getText().toString().trim();
    }
}
