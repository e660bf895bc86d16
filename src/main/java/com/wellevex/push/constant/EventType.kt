/*
 * Names push operations: registering, unregistering, and adding, removing or resetting tags.
 */
package com.wellevex.push.constant

enum class EventType {
    REGISTER_PUSH,
    UNREGISTER_PUSH,
    ADD_TAGS,
    REMOVE_TAGS,
    RESET_TAGS
}
