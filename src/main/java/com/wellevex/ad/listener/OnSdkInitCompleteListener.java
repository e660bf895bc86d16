package com.wellevex.ad.listener;

import com.wellevex.ad.bean.InitResult;

/**
 * Both outcomes, completion and exit, deliver an InitResult.
 */
public interface OnSdkInitCompleteListener {

    /**
     * onCompleted
     * @param initResult InitResult.
     */
    void onCompleted(InitResult initResult);

    /**
     * onExit
     * @param initResult InitResult.
     */
    void onExit(InitResult initResult);
}
