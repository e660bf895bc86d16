/*
 * On agreement, sets the forbid flag on the optional pop box and runs the manager's privacy flow
 * with it, then always runs the success runnable; the bean argument is ignored.
 */
package com.wellevex.nosdk.manager

import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnAgreePrivacyListener

class PrivacyAgreeListener(
    private val popBox: PopBoxBean?,
    private val successRunnable: Runnable,
    private val manager: LoginManager2,
    private val user: User
) : OnAgreePrivacyListener {
    override fun onAgree(bean: PopBoxBean?) {
        // A null popBox skips the flow and goes straight to the runnable.
        popBox?.apply {
            isForbidUploadAllowSell = true
            manager.runPrivacyFlow(user, this)
        }
        successRunnable.run()
    }
}
