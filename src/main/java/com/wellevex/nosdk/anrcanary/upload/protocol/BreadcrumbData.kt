package com.wellevex.nosdk.anrcanary.upload.protocol

import com.wellevex.nosdk.anrcanary.sliding.SlidingMessageQueue.Entry

class BreadcrumbData {
    var stack: String = ""

    constructor(entry: Entry) {
        // A null entry.stack leaves only the header line, which still ends in a newline.
        stack = "count: ${entry.count} cost: ${entry.costMs}ms activity: ${entry.activity}\n".plus(entry.stack ?: "")
    }
    constructor(str: String) {
        stack = str
    }
}
