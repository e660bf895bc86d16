/*
 * Holds one breadcrumb, a category string plus its data, built either from a sliding-queue entry
 * or from a plain type and text.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

import com.wellevex.nosdk.anrcanary.sliding.SlidingMessageQueue.Entry

class Breadcrumb {
    var category: String = ""
    var data: BreadcrumbData
    constructor(entry: Entry) {
        category = entry.type
        data = BreadcrumbData(entry)
    }
    constructor(type:String, str: String) {
        category = type
        data = BreadcrumbData(str)
    }
}
