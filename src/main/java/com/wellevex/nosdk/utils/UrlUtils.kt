/*
 * Cuts the query string and then the fragment from a URL, passing null straight through.
 */
package com.wellevex.nosdk.utils

import com.wellevex.common.utils.LogUtils

class UrlUtils {
    companion object {
        @JvmStatic
        fun stripQueryAndFragment(originUrl:String?):String?{
            if (originUrl == null){
                return null;
            }
            var resultUrl : String
            if (originUrl.contains("?")){
                resultUrl = originUrl.substring(0, originUrl.indexOf("?"))
                LogUtils.d("remove url param, [$resultUrl] => [$originUrl]")
            }else{
                resultUrl = originUrl
            }

            if (resultUrl.contains("#")){
                resultUrl = resultUrl.substring(0, resultUrl.indexOf("#"))
                LogUtils.d("remove url path [$resultUrl] => [$originUrl]")
            }
            return resultUrl
        }
    }
}
