/*
 * Receives the whole contact list, latest first, each time it changes.
 */
package com.wellevex.nosdk.chat.listener

import com.wellevex.nosdk.chat.bean.ContactItem

interface OnContactListChangedListener {
    fun onChanged(list: List<ContactItem>)
}
