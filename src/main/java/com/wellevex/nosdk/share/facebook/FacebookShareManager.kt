/*
 * Runs Facebook photo, video and link sharing, Messenger sharing, game requests, and Graph lookups
 * and deletes of received game requests, all from one singleton. Each dialog path first calls
 * ensureShareFragment, which attaches a headless DelegateFragment so activity results reach
 * onActivityResult, the shared CallbackManager and any pending login channel. With a share
 * listener set, dialogs are built on that fragment and report through callbacks keyed by share
 * type: 0 photo, 1 video, 2 link, 3 game request, 4 Messenger link and 5 Messenger intent.
 * Received request ids come in through handleIncomingIntent and are stored in UserDataStore, and
 * getRequest and deleteRequest pass through ensureLogin before any Graph call.
 */
package com.wellevex.nosdk.share.facebook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.gamingservices.GameRequestDialog
import com.facebook.messenger.MessengerUtils
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.model.ShareVideo
import com.facebook.share.model.ShareVideoContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.wellevex.common.tool.DelegateFragment
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.FacebookGameRequestContent
import com.wellevex.nosdk.bean.FacebookMessengerShareContent
import com.wellevex.nosdk.callback.OnFacebookShareListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.channel.login.impl.FacebookLoginChannel
import com.wellevex.nosdk.data.UserDataStore
import com.safedk.android.utils.Logger

object FacebookShareManager {
    /**
     * Hosts the Facebook dialogs and the login channel; it is replaced whenever an operation
     * passes a different activity.
     */
    private var shareFragment: DelegateFragment? = null
    /**
     * Kept apart from shareFragment, so Messenger chooser results go only to
     * onMessengerActivityResult and never reach the CallbackManager.
     */
    private var messengerFragment: DelegateFragment? = null
    /**
     * Created lazily by ensureShareFragment and kept across fragment swaps; the `!!` in the share
     * methods relies on ensureShareFragment having run first.
     */
    private var callbackManager: CallbackManager? = null
    private var shareListener: OnFacebookShareListener? = null
    /**
     * Receives forwarded activity results while a login is pending; ensureLogin sets it and
     * FacebookLoginCallback clears it once a result arrives.
     */
    private var loginChannel: FacebookLoginChannel? = null

    /**
     * 获取收到的game request id
     */
    val requestIds: ArrayList<String>?
        get() {
            // Copies the stored ids into a new list, so callers cannot change the stored
            // collection; null when the store has none.
            val requestIds = UserDataStore.getInstance().requestIds
            return requestIds?.let {
                val idList = ArrayList<String>()
                idList.addAll(it)
                idList
            }
        }

    fun getShareListener(): OnFacebookShareListener? {
        return shareListener
    }

    fun setShareListener(listener: OnFacebookShareListener?) {
        this.shareListener = listener
    }

    fun setLoginChannel(loginChannel: FacebookLoginChannel?) {
        this.loginChannel = loginChannel
    }

    fun shareToMessenger(activity: Activity, url: String?) {
        // Messenger errors use share type 5, the same type the later success report uses.
        if (url.isNullOrBlank()) {
            shareListener?.onError(5, "Link url is null or blank.")
            return
        }
        val installed = MessengerUtils.hasMessengerInstalled(activity)
        if (installed) {
            // The send runs on the UI thread because it may add a fragment and start an activity.
            activity.runOnUiThread { sendMessengerIntent(activity, url) }
        } else {
            shareListener?.onError(5, "Messenger not install.")
        }
    }

    private fun sendMessengerIntent(activity: Activity, url: String) {
        // The identity check reuses the fragment only while it is attached to this same activity;
        // a null fragment or one on another activity leads to a new one.
        if (messengerFragment?.activity !== activity) {
            val fragment = DelegateFragment()
            fragment.setOnActivityResultListener(::onMessengerActivityResult)
            messengerFragment = fragment
            activity.fragmentManager.run {
                beginTransaction().add(fragment, "messenger-share-fragment").commitAllowingStateLoss()
                // Executing pending transactions attaches the fragment now, before
                // startActivityForResult is called on it below.
                executePendingTransactions()
            }
        }
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            // Limits the ACTION_SEND intent to the Messenger package; it is still wrapped in a
            // chooser with an empty title.
            `package` = "com.facebook.orca"
        }
        messengerFragment?.let {
            // Request code 2004 is the only code onMessengerActivityResult reacts to.
            startFragmentActivityForResult(it, Intent.createChooser(sendIntent, ""), 2004)
        }
    }

    private fun onMessengerActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request code is checked, so any result for 2004, whatever resultCode says, is
        // reported as onSuccess(5, null).
        if (requestCode == 2004) {
            shareListener?.onSuccess(5, null)
        }
    }

    fun shareMessengerContent(activity: Activity, content: FacebookMessengerShareContent) {
        // Intentionally does nothing.
    }

    fun shareVideo(activity: Activity, contentUri: Uri?) {
        // A null uri returns quietly, without any listener call.
        if (contentUri == null) {
            return
        }
        ensureShareFragment(activity)
        // With no listener, the dialog is built on the activity with no callback registered;
        // otherwise it is built on shareFragment, so results go fragment, then onActivityResult,
        // then callbackManager, then ShareResultCallback(1).
        val shareDialog = if (shareListener == null) {
            ShareDialog(activity)
        } else {
            // The version check only runs in the listener branch; without a listener the dialog is
            // shown on any version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                shareListener?.onError(1, "Facebook share video need Android 5.0 or higher.")
                return
            }
            // If shareFragment is null, shareDialog is null and the later show call is skipped.
            shareFragment?.let {
                ShareDialog(it).apply { registerCallback(callbackManager!!, ShareResultCallback(1)) }
            }
        }
        val video = ShareVideo.Builder().setLocalUrl(contentUri).build()
        val content = ShareVideoContent.Builder().setVideo(video).build()
        shareDialog?.show(content)
    }

    fun shareVideoUrl(activity: Activity, videoUrl: String?) {
        if (videoUrl.isNullOrBlank()) {
            return
        }
        // Uri.parse does no validation; the parsed value goes to shareVideo as a local url.
        val videoUri = Uri.parse(videoUrl)
        shareVideo(activity, videoUri)
    }

    fun sharePhoto(activity: Activity, bitmap: Bitmap?) {
        // Same flow as shareVideo, with share type 0 and the bitmap wrapped as the single photo of
        // the content.
        if (bitmap == null) {
            return
        }
        ensureShareFragment(activity)
        val shareDialog = if (shareListener == null) {
            ShareDialog(activity)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                shareListener?.onError(0, "Facebook share photo need Android 5.0 or higher.")
                return
            }
            shareFragment?.let {
                ShareDialog(it).apply { registerCallback(callbackManager!!, ShareResultCallback(0)) }
            }
        }
        val photo = SharePhoto.Builder().setBitmap(bitmap).build()
        val content = SharePhotoContent.Builder().addPhoto(photo).build()
        shareDialog?.show(content)
    }

    fun shareLink(activity: Activity, url: String?) {
        // Same flow as shareVideo with share type 2; the url becomes the content url of
        // ShareLinkContent.
        if (url.isNullOrBlank()) {
            return
        }
        ensureShareFragment(activity)
        val shareDialog = if (shareListener == null) {
            ShareDialog(activity)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                shareListener?.onError(2, "Facebook share link need Android 5.0 or higher.")
                return
            }
            shareFragment?.let {
                ShareDialog(it).apply { registerCallback(callbackManager!!, ShareResultCallback(2)) }
            }
        }
        val contentUrl = Uri.parse(url)
        val content = ShareLinkContent.Builder().setContentUrl(contentUrl).build()
        shareDialog?.show(content)
    }

    fun shareMessengerLink(activity: Activity, url: String?) {
        // Uses MessageDialog instead of ShareDialog, with share type 4; the content is the same
        // link content that shareLink builds.
        if (url.isNullOrBlank()) {
            return
        }
        ensureShareFragment(activity)
        val messageDialog = if (shareListener == null) {
            MessageDialog(activity)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                shareListener?.onError(4, "Facebook share to messenger link need Android 5.0 or higher.")
                return
            }
            shareFragment?.let {
                MessageDialog(it).apply {  registerCallback(callbackManager!!, ShareResultCallback(4)) }
            }
        }
        val contentUrl = Uri.parse(url)
        val content = ShareLinkContent.Builder().setContentUrl(contentUrl).build()
        messageDialog?.show(content)
    }

    fun sendGameRequest(activity: Activity, fbGameRequestContent: FacebookGameRequestContent) {
        ensureShareFragment(activity)
        // Unlike the other dialogs, this path has no version check. With a listener, results go to
        // GameRequestCallback through the shared callbackManager.
        val gameRequestDialog = if (shareListener == null) {
            GameRequestDialog(activity)
        } else {
            GameRequestDialog(shareFragment).apply { registerCallback(callbackManager!!, GameRequestCallback()) }
        }
        // Message, title, recipients and data are copied unchanged from the caller's
        // FacebookGameRequestContent.
        val requestContent = GameRequestContent.Builder()
                .setMessage(fbGameRequestContent.message)
                .setTitle(fbGameRequestContent.title)
                .setRecipients(fbGameRequestContent.recipients)
                .setData(fbGameRequestContent.data)
                .build()
        gameRequestDialog.show(requestContent)
    }

    fun handleIncomingIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            val data = intent.data
            LogUtils.e("FacebookShareManager handle intent action = $action")
            LogUtils.e("FacebookShareManager handle intent data = $data")
            // Only actions containing "com.facebook.application" are handled; request_ids is
            // comma-separated, so "111,222" becomes the set {"111", "222"}, which is passed to
            // saveRequestIds.
            if (!action.isNullOrBlank() && action.contains("com.facebook.application")) {
                val requestId = data?.getQueryParameter("request_ids")
                requestId?.let {
                    val array = it.split(",")
                    if (array.isNotEmpty()) {
                        val requestSet = HashSet<String>()
                        requestSet.addAll(array)
                        UserDataStore.getInstance().saveRequestIds(requestSet)
                    }
                }
            }
        }
    }

    /**
     * 删除收到的game request
     */
    fun deleteRequest(activity: Activity, requestId: String?, onSdkCallback: OnSdkCallback<String>) {
        // A blank id fails at once with PARAM_ERROR, before any store or network work.
        if (requestId.isNullOrBlank()) {
            onSdkCallback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "Request ids is null or blank.")
            return
        }
        // The id is removed from local storage before the Graph delete runs, so it stays removed
        // even if that delete later fails or login does not succeed.
        UserDataStore.getInstance().requestIds?.let {
            if (it.contains(requestId)) {
                it.remove(requestId)
                UserDataStore.getInstance().saveRequestIds(it)
            }
        }
        // The Graph DELETE runs inside DeleteRequestCallback once ensureLogin reports a valid
        // session.
        ensureLogin(activity, DeleteRequestCallback(onSdkCallback, requestId))
    }

    /**
     * 查询收到的game request
     */
    fun getRequest(activity: Activity, requestIds: String?, onSdkCallback: OnSdkCallback<String>) {
        if (requestIds.isNullOrBlank()) {
            onSdkCallback.onFailed(SDK_CALLBACK_CODES.PARAM_ERROR, "Facebook request ids is null or blank.")
            return
        }
        // The string is used as the Graph path as it stands, so it is expected to name a single
        // request object.
        ensureLogin(activity, GraphRequestCallback(onSdkCallback, requestIds))
    }

    fun isFacebookInstalled(context: Context): Boolean {
        return AppUtils.checkAppInstalled(context, "com.facebook.katana")
    }

    fun isMessengerInstalled(context: Context): Boolean {
        return MessengerUtils.hasMessengerInstalled(context)
    }

    /**
     * Logged wrapper around DelegateFragment.startActivityForResult.
     */
    fun startFragmentActivityForResult(fragment: DelegateFragment, intent: Intent?, requestCode: Int) {
        // The log line is written before the null check, so it also appears for a null intent that
        // is then ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/wellevex/common/tool/DelegateFragment;->startActivityForResult(Landroid/content/Intent;I)V")
        if (intent == null) {
            return
        }
        fragment.startActivityForResult(intent, requestCode)
    }

    private fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both receivers get every result: callbackManager for dialog callbacks, loginChannel for
        // a pending login.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        loginChannel?.onActivityResult(requestCode, resultCode, data)
    }

    private fun ensureLogin(activity: Activity, callback: (success: Boolean, errorCode: Int, errorMsg: String?) -> Unit) {
        // 是否有AccessToken，且未过期
        val accessToken = AccessToken.getCurrentAccessToken()
        // A current, unexpired token makes the callback run synchronously with success true, code
        // 0 and an empty message.
        if (accessToken != null && !accessToken.isExpired) {
            callback.invoke(true, 0, "")
            return
        }
        ensureShareFragment(activity)
        // Any earlier channel is replaced; the callback then waits until this channel reports a
        // login result, which reaches it through onActivityResult.
        loginChannel = FacebookLoginChannel(shareFragment)
        loginChannel?.setLoginResultCallback(FacebookLoginCallback(callback))
    }

    /**
     * The fragment is reused while it is attached to the given activity; otherwise a new one is
     * added to that activity, keeping the existing callbackManager.
     */
    private fun ensureShareFragment(activity: Activity) {
        // Returns early only when a manager exists and the fragment is attached to this same
        // activity.
        if (callbackManager != null && shareFragment?.activity === activity) {
            return
        }
        // The existing manager is kept, so callbacks already registered in it stay active after
        // the fragment is replaced.
        callbackManager = callbackManager ?: CallbackManager.Factory.create()
        val fragment = DelegateFragment().apply {
            setOnActivityResultListener(this@FacebookShareManager::onActivityResult)
        }
        shareFragment = fragment
        activity.fragmentManager.run {
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, and the next line attaches the fragment right away.
            beginTransaction().add(fragment, "fb-share-fragment").commitAllowingStateLoss()
            executePendingTransactions()
        }
    }

    /**
     * Adapts a login result into the (success, errorCode, errorMsg) lambda and clears
     * loginChannel, so later activity results are no longer forwarded to it.
     */
    private class FacebookLoginCallback(private val callback: (success: Boolean, errorCode: Int, errorMsg: String?) -> Unit): LoginChannel.LoginResultCallback {

        override fun onLoginSuccess(type: ChannelType, data: MutableMap<String, Any>?) {
            callback.invoke(true, 0, "")
            setLoginChannel(null)
        }

        override fun onLoginFailure(type: ChannelType, errorCode: Int, errorMsg: String?) {
            LogUtils.e("Facebook login fail.")
            callback.invoke(false, errorCode, errorMsg)
            setLoginChannel(null)
        }
    }

    private class GraphRequestCallback(private val callback: OnSdkCallback<String>,
                                       private val requestId: String): (Boolean, Int, String?) -> Unit {

        /**
         * A failed login passes its code and message straight to onFailed; otherwise a GET on the
         * path requestId runs asynchronously with the current token.
         */
        override fun invoke(success: Boolean, errorCode: Int, errorMsg: String?) {
            if (!success) {
                callback.onFailed(errorCode, errorMsg)
                return
            }
            GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    requestId) {
                handleQueryResponse(callback, it)
            }.executeAsync()
        }

        companion object {
            /**
             * A Graph error is passed on with its code and message; otherwise the raw response
             * text is returned as it is.
             */
            private fun handleQueryResponse(callback: OnSdkCallback<String>, response: GraphResponse) {
                // handle response
                if (response.error != null) {
                    callback.onFailed(response.error!!.errorCode, response.error!!.errorMessage)
                    return
                }
                callback.onSuccess(response.rawResponse)
            }
        }
    }

    private class DeleteRequestCallback(private val callback: OnSdkCallback<String>,
                                       private val requestId: String): (Boolean, Int, String?) -> Unit {

        /**
         * A failed login is reported unchanged; otherwise the Graph object named by requestId is
         * deleted asynchronously.
         */
        override fun invoke(success: Boolean, errorCode: Int, errorMsg: String?) {
            if (!success) {
                callback.onFailed(errorCode, errorMsg)
                return
            }
            GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
                    requestId) {
                handleDeleteResponse(callback, it)
            }.executeAsync()
        }

        companion object {
            private fun handleDeleteResponse(callback: OnSdkCallback<String>, response: GraphResponse) {
                // handle response
                if (response.error != null) {
                    callback.onFailed(response.error!!.errorCode, response.error!!.errorMessage)
                    return
                }
                // Delete request 完成后的rawResponse是 {"success":true}
                val jsonObject = response.getJSONObject()
                // Success needs a JSON body whose "success" is true; a missing body or a false or
                // absent flag is reported as code -1.
                if (jsonObject != null && jsonObject.optBoolean("success", false)) {
                    callback.onSuccess(response.rawResponse)
                } else {
                    callback.onFailed(-1, "delete request fail.")
                }
            }
        }
    }

    /**
     * shareType is the code each callback passes back, so one class can serve photo (0), video
     * (1), link (2) and Messenger link (4).
     */
    class ShareResultCallback(private val shareType: Int) : FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            val data = HashMap<String, Any>()
            // A null post id is sent as an empty string, so the map always holds a "post_id" key.
            data["post_id"] = result.postId ?: ""
            shareListener?.onSuccess(shareType, data)
        }

        override fun onCancel() {
            shareListener?.onCancel(shareType)
        }

        override fun onError(error: FacebookException) {
            // A null exception message is passed on as an empty string.
            shareListener?.onError(shareType, error.message ?: "")
        }
    }

    /**
     * game request 请求callback
     */
    class GameRequestCallback : FacebookCallback<GameRequestDialog.Result> {
        override fun onSuccess(result: GameRequestDialog.Result) {
            LogUtils.d("fb发送好友请求成功 id = ${result.requestId}")
            // Although the SDK reports success, a blank request id is turned into an error of type
            // 3.
            if (result.requestId.isNullOrBlank()) {
                shareListener?.onError(3,
                        "The request id is null, not recipients.")
                return
            }
            val data = HashMap<String, Any>()
            data["request_id"] = result.requestId ?: ""
            // The recipient list from the result is added next to the id under
            // "request_recipients".
            data["request_recipients"] = result.requestRecipients
            shareListener?.onSuccess(3, data)
        }

        override fun onCancel() {
            LogUtils.d("fb发送好友请求取消")
            shareListener?.onCancel(3)
        }

        override fun onError(error: FacebookException) {
            LogUtils.e("fb发送好友请求失败")
            error.printStackTrace()
            // A null message is sent as an empty string, the same as in ShareResultCallback.
            shareListener?.onError(3, error.message ?: "")
        }
    }
}
