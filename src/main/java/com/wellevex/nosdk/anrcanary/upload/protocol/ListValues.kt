/*
 * Wraps a list under a values key, as the event's threads are.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

class ListValues<T> {
    var values: List<T>? = null
}
