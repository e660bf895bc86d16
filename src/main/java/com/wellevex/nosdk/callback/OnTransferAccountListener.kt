package com.wellevex.nosdk.callback

/**
 * Listener given the account string after an account transfer succeeds.
 */
interface OnTransferAccountListener {

    /**
     * call when transfer account success
     */
    fun onTransferAccount(account: String?)
}
