/*
 * Contract for the login screen: it gives the typed credentials and privacy acceptance, and
 * receives the signed-in user or a failure message.
 */
package com.wellevex.platform.view;

import com.wellevex.platform.bean.WellevexUser;

public interface LoginView extends LoadingView {

    String getAccount();

    String getPassword();

    boolean getAcceptPrivacyState();

    void onAccountSuccess(WellevexUser user);

    void onAccountFailure(String message);
}
