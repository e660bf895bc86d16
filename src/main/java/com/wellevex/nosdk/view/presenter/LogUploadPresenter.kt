/*
 * Runs one log upload at a time. uploadLogs turns the type into a list of day strings, hands them
 * to LoganManager with this presenter as the listener, and refuses new requests until a success or
 * failure callback clears the flag. Callback results are posted to the UI thread and passed to the
 * bound ExtendedReporter, or dropped if none is bound. The stored type is echoed back in the final
 * state report.
 */
package com.wellevex.nosdk.view.presenter

import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnUploadLogListener
import com.wellevex.nosdk.logan.LoganManager
import com.wellevex.nosdk.view.ExtendedReporter
import java.util.Date
import java.util.concurrent.TimeUnit

class LogUploadPresenter : OnUploadLogListener {

    private var view: ExtendedReporter? = null
    /**
     * Set by uploadLogs and cleared only in onUploadFailed or onUploadSuccess, so calls made while
     * an upload runs are ignored.
     */
    private var uploading = false
    private var uploadType = 1

    // Dates (one per day, going back from today) whose logs are uploaded for the given type
    private fun buildLogDates(enableLevel: Int): Array<String> {
        // Type 1 sends one day, 2 sends two and 3 sends seven; any other value falls back to one
        // day.
        val uploadDays: Int = when (enableLevel) {
            1 -> {
                1
            }
            2 -> {
                2
            }
            3 -> {
                7
            }
            else -> {
                1
            }
        }
        val dates = Array(uploadDays) { "" }
        val today = Date()
        val oneDay = TimeUnit.DAYS.toMillis(1)
        // The index equals days back from now, so dates[0] is today and, for type 3, dates[6] is
        // six days ago.
        for (day in uploadDays - 1 downTo 0) {
            dates[day] = LoganManager.dateFormat.format(Date(today.time - day * oneDay))
        }
        return dates
    }

    fun uploadLogs(type: Int) {
        if (uploading) {
            LogUtils.d("Logan is uploading.")
            return
        }
        uploading = true
        uploadType = type
        val datesStr = buildLogDates(type)
        LoganManager.uploadLogs(datesStr, this)
    }


    companion object {
        private fun postProgress(presenter: LogUploadPresenter, progress: Long, max: Long) {
            val v = presenter.view
            // Max is scaled by 1.2 before reporting, e.g. max 100 becomes 120, so progress equal
            // to max shows as about 83%.
            v?.reportDuration(progress, (max.toDouble().times(1.2)).toLong())
        }
        private fun postFailure(presenter: LogUploadPresenter, errorCode: Int, msg: String?) {
            presenter.view?.notifyStateDetail(presenter.uploadType, errorCode, msg)
            presenter.view?.flush()
        }
        private fun postSuccess(presenter: LogUploadPresenter) {
            presenter.view?.notifyState(presenter.uploadType)
            presenter.view?.flush()
        }
    }

    override fun onUpdateProgress(progress: Long, max: Long) {
        ThreadHelper.postUIThread { postProgress(this, progress, max) }
    }

    override fun onUploadFailed(errorCode: Int, msg: String?) {
        uploading = false
        LogUtils.d("onUploadFailed: $msg")
        ThreadHelper.postUIThread { postFailure(this, errorCode, msg) }
    }

    override fun onUploadSuccess() {
        uploading = false
        LogUtils.d("onUploadSuccess")
        ThreadHelper.postUIThread { postSuccess(this) }
    }

    fun bindView(view: ExtendedReporter) {
        this.view = view
    }

    fun unbindView() {
        this.view = null
    }

}
