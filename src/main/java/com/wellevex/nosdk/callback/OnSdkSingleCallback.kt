package com.wellevex.nosdk.callback

/**
 * A simple callback interface without error message.
 *
 * Typed as <T> meaning the type of value when onCallback() return.
 * <T> can be anything.
 */
interface OnSdkSingleCallback<T> {

    /**
     * When the task finish or success call this function, it will provide the result you want.
     * @param value the return value of the function.
     */
    fun onCallback(value: T)
}
