/*
 * Carries an ad error code, message and response info. Any field a constructor does not set stays
 * at code -1 or an empty string, and toString prints all three.
 */
package com.wellevex.ad.bean

class WellevexAdError {
    /** 错误码  */
    var code: Int = -1

    /** 错误信息  */
    var message: String = ""

    /** 当前广告返回信息，包含广告信息  */
    var currentResponseInfo: String = ""

    constructor()

    constructor(code: Int , msg: String) {
        this.code = code
        this.message = msg
    }

    constructor(code: Int , msg: String , info: String) {
        this.code = code
        this.message = msg
        this.currentResponseInfo = info
    }


    override fun toString(): String {
        return "WellevexAdError(code=$code, message='$message', currentResponseInfo='$currentResponseInfo')"
    }
}
