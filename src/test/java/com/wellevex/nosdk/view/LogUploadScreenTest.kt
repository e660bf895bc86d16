/*
 * Checks the log upload dialog from end to end. A line is written through LoganManager, and the
 * log base URL is pointed at a stub server by reflection. The upload button then sends today's log
 * there. The copy icon puts the device id on the clipboard, and a ProgressDialog shows progress
 * until the success toast appears.
 */
package com.wellevex.nosdk.view

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.R
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.logan.LoganManager
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.dialog.LogUploadDialog
import com.wellevex.nosdk.view.dialog.ProgressDialog
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The log upload screen: today's log goes to the log host with a progress bar, then a success toast. */
@RunWith(RobolectricTestRunner::class)
class LogUploadScreenTest {
    private val server = StubServer()

    @After
    fun tearDown() = server.stop()

    @Test
    fun todaysLogIsUploadedWithProgressAndTheUdidCopies() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LanguageUtils.initLanguage(activity)
        GameConfig.packageName = activity.packageName
        // trimEnd strips every trailing slash from the server's base URL, not just one.
        EnvApiManager::class.java.getDeclaredField("omniLogBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().trimEnd('/'))
        LoganManager.init(activity.application, 10)
        // The body of the upload request must later contain this line.
        LoganManager.writeLogWithLevel("shop opened", 2)

        LogUploadDialog.show2(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val screen = ShadowDialog.getLatestDialog() as LogUploadDialog
        assertEquals("Upload logs", screen.findViewById<TextView>(R.id.tv_title).text.toString())
        screen.findViewById<android.view.View>(R.id.iv_copy).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The label shows more than the id, so only its ending has to match the copied text.
        assertTrue(screen.findViewById<TextView>(R.id.tv_udid).text.toString().endsWith(clip.getItemAt(0).text.toString()))

        screen.findViewById<Button>(R.id.btn_upload_today).performClick()
        // The progress dialog may be gone by the time the toast shows. The loop therefore
        // remembers the last ProgressDialog it saw as the latest dialog.
        var progress: ProgressDialog? = null
        val deadline = System.currentTimeMillis() + 10000
        while (ShadowToast.getTextOfLatestToast() != "Logs uploaded" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as? ProgressDialog)?.let { progress = it }
            Thread.sleep(20)
        }
        assertEquals("Logs uploaded", ShadowToast.getTextOfLatestToast())
        // single fails unless exactly one request hit the log upload path.
        assertTrue(server.received.single { it.path == "/gate/upload/log" }.bodyText().contains("shop opened"))
        // progress!! fails if no ProgressDialog was ever the latest dialog while polling.
        assertTrue(progress!!.findViewById<ProgressBar>(R.id.progress_bar).progress > 0)
    }
}
