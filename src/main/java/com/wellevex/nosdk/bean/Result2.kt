package com.wellevex.nosdk.bean

/**
 * 返回数据封装
 */
class Result2<T> {

    /**
     * 请求结果
     */
    var success = false

    /**
     * 状态码
     */
    var code = 0

    /**
     * 请求结果描述
     */
    var message: String? = ""

    /**
     * 返回数据
     */
    var data: T? = null

}
