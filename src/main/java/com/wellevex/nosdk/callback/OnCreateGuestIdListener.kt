package com.wellevex.nosdk.callback

/**
 * Listener to provide the guestID.
 */
interface OnCreateGuestIdListener {

    /**
     * Use onSuccess(result: String) of this callback to return the guestID you want.
     * @param callback the callback of this function
     */
    fun onCreateGuestId(callback: OnSdkCallback<String>)

}
