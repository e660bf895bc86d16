/*
 * Holds the event fields for fastjson to serialize; the getter annotation writes id under the JSON
 * name event_id, and unset nested blocks stay null.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

import com.alibaba.fastjson.annotation.JSONField

/**
 * One ANR as a Sentry event.
 */
class AnrEvent {
    @get:JSONField(name = "event_id")
    var id: String = ""
    var contexts: Contexts? = null
    var sdk: SdkInfo? = null
    var release: String = ""
    var environment: String = ""
    var timestamp: String = ""
    var user: User? = null
    var tags: Map<String, String>? = null
    var threads: ListValues<ThreadInfo>? = null
    var message: Message? = null
    var breadcrumbs: List<Breadcrumb>? = null
}
