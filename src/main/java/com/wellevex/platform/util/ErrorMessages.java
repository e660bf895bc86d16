/*
 * Maps five known server error codes to localized texts from ResourceManager and returns the given
 * message unchanged for any other code. For example, 213 gives the account-not-exist text, while
 * 999 with "busy" returns "busy".
 */
package com.wellevex.platform.util;

import com.wellevex.platform.R;

public class ErrorMessages {

    public static String getErrorMessage(int errcode, String message) {
        switch (errcode) {

            case 212:
                return ResourceManager.getInstance().getString(R.string.wellevex_the_email_had_registered_tips);

            case 213:
                return ResourceManager.getInstance().getString(R.string.wellevex_account_not_exist);

            case 214:
                return ResourceManager.getInstance().getString(R.string.wellevex_account_or_password_error);

            case 220:
                return ResourceManager.getInstance().getString(R.string.wellevex_verify_code_fail);

            case 232:
                return ResourceManager.getInstance().getString(R.string.wellevex_reset_fail_can_not_use_old_password);

            default:
                return message;
        }
    }
}
