/*
 * Declares a duration report keyed by id, plus a flush call.
 */
package com.wellevex.nosdk.view

/**
 * 基础上报接口
 */
interface Reporter {
    fun reportDuration(id: Long, durationTime: Long)
    fun flush()
}
