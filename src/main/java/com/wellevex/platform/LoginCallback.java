package com.wellevex.platform;

import com.wellevex.platform.bean.WellevexUser;

/**
 * The result of a login: the user on success, or a message on failure or cancel.
 */
public interface LoginCallback {

    void onSuccess(WellevexUser user);

    void onFailure(String errorMessage);
}
