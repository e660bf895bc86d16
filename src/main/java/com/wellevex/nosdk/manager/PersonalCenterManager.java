/*
 * Opens the personal center dialog for a logged-in user and passes on the link-channel and
 * switch-account listeners stored by the two setters. When the activity is null or no login user
 * is stored, nothing is shown and only an error is logged.
 */
package com.wellevex.nosdk.manager;

import android.app.Activity;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.callback.OnSwitchAccountListener;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.nosdk.view.dialog.PersonalCenterDialog;

public class PersonalCenterManager {

    /**
     * These fields are read when a dialog is created, so they must be set before showing. Setting
     * them later does not reach a dialog that is already open.
     */
    private OnLinkChannelListener linkChannelListener;
    private OnSwitchAccountListener switchAccountListener;

    /**
     * 展示个人中心
     */
    public void showPersonalCenter(Activity activity) {
        if (activity != null) {
            if (UserDataStore.getInstance().getLoginUser() != null) {
                PersonalCenterDialog dialog = new PersonalCenterDialog(activity);
                dialog.setOnLinkChannelListener(linkChannelListener);
                dialog.setOnSwitchAccountListener(switchAccountListener);
                dialog.show();
            } else {
                LogUtils.e("Please login first!");
            }
        } else {
            LogUtils.e("ShowPersonalCenter error, activity is null.");
        }
    }

    /**
     * Works like the single-argument overload, then starts linking the given channel. Linking
     * happens only if the dialog is actually showing after show().
     */
    public void showPersonalCenter(Activity activity, ChannelType channelType) {
        if (activity != null) {
            if (UserDataStore.getInstance().getLoginUser() != null) {
                PersonalCenterDialog dialog = new PersonalCenterDialog(activity);
                dialog.setOnLinkChannelListener(linkChannelListener);
                dialog.setOnSwitchAccountListener(switchAccountListener);
                dialog.show();
                if (dialog.isShowing()) {
                    dialog.linkChannel(channelType);
                }
            } else {
                LogUtils.e("Please login first!");
            }
        } else {
            LogUtils.e("ShowPersonalCenter error, activity is null.");
        }
    }

    public void setLinkChannelListener(OnLinkChannelListener linkChannelListener) {
        this.linkChannelListener = linkChannelListener;
    }

    public void setSwitchAccountListener(OnSwitchAccountListener switchAccountListener) {
        this.switchAccountListener = switchAccountListener;
    }
}
