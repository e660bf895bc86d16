/*
 * Contract for the registration screen: told to proceed, or shown a failure message.
 */
package com.wellevex.platform.view;

public interface RegisterView extends LoadingView {

    void goRegister();

    void goRegisterFailure(String message);
}
