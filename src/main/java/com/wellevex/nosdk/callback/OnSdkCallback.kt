package com.wellevex.nosdk.callback

/**
 * A common callback interface for various functions of SDK.
 * Typed as <T> meaning the type of result when onSuccess() return.
 * <T> can be anything.
 */
interface OnSdkCallback<T> {

    /**
     * When the task success, it will call this function.
     * @param result the return value of the function.
     */
    fun onSuccess(result: T)

    /**
     * When the task failed, it will call this function
     * @param code the error code of the task.
     * @param msg the error message of the task.
     */
    fun onFailed(code: Int, msg: String?)

}
