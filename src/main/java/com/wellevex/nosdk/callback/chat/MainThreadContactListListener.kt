/*
 * Forwards each contact list change to an optional OnContactListChangedListener by posting a
 * lambda through ThreadHelper.postGameMainThread; the same list reference is passed, a null
 * listener drops it.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener

class MainThreadContactListListener(private val l: OnContactListChangedListener?) : OnContactListChangedListener {

    override fun onChanged(list: List<ContactItem>) {
        ThreadHelper.postGameMainThread { dispatchChanged(list) }
    }

    private fun dispatchChanged(list: List<ContactItem>) {
        l?.onChanged(list)
    }

}
