package com.wellevex.nosdk.anrcanary.upload.protocol

/**
 * The header line of an envelope item: its type and the length of its payload.
 */
class ContentHeader {
    var type: String = ""
    var length: Int = 0
}
