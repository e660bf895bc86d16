/*
 * Contract for the password-reset screen: it supplies the typed account, code and passwords, and
 * receives each step's success or failure.
 */
package com.wellevex.platform.view;

public interface ForgetPasswordView extends LoadingView {

    String getAccount();

    String getPassword();

    String getRePassword();

    String getCode();

    void sendCodeSuccess();

    void sendCodeFailure(String message);

    void checkCodeSuccess();

    void checkCodeFailure(String message);

    void resetPasswordSuccess();

    void resetPasswordFailure(String message);
}
