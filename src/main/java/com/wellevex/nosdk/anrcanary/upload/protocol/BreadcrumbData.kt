package com.wellevex.nosdk.anrcanary.upload.protocol

import com.wellevex.nosdk.anrcanary.sliding.SlidingMessageQueue.M

class BreadcrumbData {
    var stack: String = ""

    constructor(m: M) {
        // A null m.s leaves only the header line, which still ends in a newline.
        stack = "count: ${m.c} cost: ${m.w}ms activity: ${m.a}\n".plus(m.s ?: "")
    }
    constructor(str: String) {
        stack = str
    }
}
