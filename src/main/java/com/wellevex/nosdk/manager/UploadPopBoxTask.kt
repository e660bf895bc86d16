/*
 * Sends one user's popup box answer to the server with that user's token. Success only logs. On
 * failure, the task schedules another run of itself through the ScheduledRunnable that ran it, so
 * each failed try starts a new one.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ScheduledRunnable
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.net.SdkApiRequests
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 上传弹框记录（/login/save/box）；失败时按 ScheduledRunnable 的间隔重试
 */
class UploadPopBoxTask(private val user: User, private val popBox: PopBoxBean) : ScheduledRunnable.Runnable {
    override fun run(runnable: ScheduledRunnable) {
        SdkApiRequests.saveBoxHistory(user.token, popBox, object : SdkApiRequests.ResultCallback {
            override fun onSuccess2(data: JSONObject?) {
                LogUtils.d("上传弹框记录成功")
            }

            override fun onFailure(status: Int, msg: String?) {
                LogUtils.e("上传弹框记录失败，稍后重试：$msg")
                runnable.scheduledRun(retryExecutor)
            }
        })
    }

    companion object {
        /**
         * A single thread in the companion serves the retries of every task instance, so retries
         * never run in parallel.
         */
        private val retryExecutor = Executors.newSingleThreadScheduledExecutor()
    }
}
