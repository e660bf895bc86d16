/*
 * Stand-in for the Facebook SDK's ShareDialog (Facebook share is a service that is not rebuilt): hands a link,
 * photos or a video to the Facebook app; the app's answer carries the post id.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.facebook.share.Sharer;
import com.facebook.share.internal.FacebookDialogBase;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public static final int REQUEST_CODE = 0xface + 1;

    public ShareDialog(Activity activity) {
        super(activity, null, REQUEST_CODE);
    }

    public ShareDialog(Fragment fragment) {
        super(null, fragment, REQUEST_CODE);
    }

    protected ShareDialog(Activity activity, Fragment fragment, int requestCode) {
        super(activity, fragment, requestCode);
    }

    @Override
    protected String targetPackage() {
        return "com.facebook.katana";
    }

    @Override
    protected Bundle toExtras(ShareContent content) {
        return content.toBundle();
    }

    @Override
    protected Sharer.Result toResult(Bundle extras) {
        return new Sharer.Result(extras.getString("postId"));
    }
}
