/*
 * An ad source for an H5 page. It adds the page URL, read from adsUrl, to the common fields.
 */
package com.wellevex.crosspromotion.bean

import org.json.JSONObject

/**
 *  h5 广告数据
 */
class H5AdSourceData : BaseAdSourceData() {
    var h5Url = ""

    override fun readFromJsonData(data: JSONObject) {
        super.readFromJsonData(data)
        h5Url = data.optString("adsUrl")
    }

    override fun toString(): String {
        return "H5AdSourceData(h5Url=$h5Url): ${super.toString()}"
    }

}
