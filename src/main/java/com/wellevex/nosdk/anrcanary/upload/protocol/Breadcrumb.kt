package com.wellevex.nosdk.anrcanary.upload.protocol

import com.wellevex.nosdk.anrcanary.sliding.SlidingMessageQueue.M

/**
 * Category and stack text are kept as given; no formatting is applied to either.
 */
class Breadcrumb {
    var category: String = ""
    var data: BreadcrumbData
    constructor(m: M) {
        category = m.t
        data = BreadcrumbData(m)
    }
    constructor(type:String, str: String) {
        category = type
        data = BreadcrumbData(str)
    }
}
