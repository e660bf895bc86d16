/*
 * Stand-in for the Facebook SDK's MessageDialog (Messenger sharing is a service that is not rebuilt): a share
 * dialog whose content goes to Messenger.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.Fragment;

public class MessageDialog extends ShareDialog {
    public static final int REQUEST_CODE = 0xface + 2;

    public MessageDialog(Activity activity) {
        super(activity, null, REQUEST_CODE);
    }

    public MessageDialog(Fragment fragment) {
        super(null, fragment, REQUEST_CODE);
    }

    @Override
    protected String targetPackage() {
        return "com.facebook.orca";
    }
}
