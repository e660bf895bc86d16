/*
 * Wraps a list of OmniWebInterceptConfigItem that parseJson fills by reading the whole JSON text
 * as an array through a fastjson TypeReference, which keeps the element type.
 */
package com.wellevex.nosdk.web.bean

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference

class InterceptConfig {
    var configItems: List<OmniWebInterceptConfigItem>? = null

    companion object{
        fun parseJson(json:String):InterceptConfig{
            var interceptConfig = InterceptConfig()
            interceptConfig.configItems = JSON.parseObject(json, object : TypeReference<List<OmniWebInterceptConfigItem>>() {})
            return interceptConfig
        }
    }
}
