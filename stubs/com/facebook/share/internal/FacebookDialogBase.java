/*
 * Stand-in for the Facebook SDK's share dialogs (Facebook share, Messenger and game requests are services that are
 * not rebuilt). A dialog hands its content to the Facebook app (or Messenger) in an intent started for a result;
 * where that app is not installed it reports an error. The app's answer comes back through CallbackManager (its
 * stand-in) to the registered FacebookCallback: canceled, an "error_message" extra, or a result.
 */
package com.facebook.share.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    public static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final String EXTRA_ERROR = "error_message";
    public static final String EXTRA_GESTURE = "completionGesture";

    private final Activity activity;
    private final Fragment fragment;
    private final int requestCode;
    private FacebookCallback<RESULT> callback;

    protected FacebookDialogBase(Activity activity, Fragment fragment, int requestCode) {
        this.activity = activity;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    /** The app that takes the content. */
    protected abstract String targetPackage();

    protected abstract Bundle toExtras(CONTENT content);

    protected abstract RESULT toResult(Bundle extras);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
        callbackManager.registerCallback(requestCode, (resultCode, data) -> {
            deliver(resultCode, data);
            return true;
        });
    }

    public void show(CONTENT content) {
        Context context = activity != null ? activity : fragment.getActivity();
        Intent intent = new Intent(ACTION).setPackage(targetPackage()).putExtras(toExtras(content));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            if (callback != null) {
                callback.onError(new FacebookException(targetPackage() + " is not installed"));
            }
            return;
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void deliver(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (extras.containsKey(EXTRA_ERROR)) {
            callback.onError(new FacebookException(extras.getString(EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_CANCELED || "cancel".equals(extras.getString(EXTRA_GESTURE))) {
            callback.onCancel();
        } else {
            callback.onSuccess(toResult(extras));
        }
    }
}
