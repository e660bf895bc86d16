/*
 * Describes the result of a game POST request: HTTP code, SDK result code, message, URL and
 * payload strings.
 */
package com.wellevex.nosdk.bean

class GamePostRequestResponse {
    companion object{
        const val SUCCESS = 20000
        const val ERROR = 10000
        const val NET_ERROR = 10011
        const val PARAM_ERROR = 10012
    }
    var httpCode:Int=0

    /**
     * The defaults read as a failure, with success false and code ERROR, until the request code
     * sets them.
     */
    var success = false
    var code: Int=ERROR
    var msg:String=""
    var url:String=""
    var extra: String?=""
    var content: String?=""
}
