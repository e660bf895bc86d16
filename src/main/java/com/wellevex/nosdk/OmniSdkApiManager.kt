/*
 * Gives the game a single entry point to the SDK by overriding operations of OmniSdkApiManager2
 * and forwarding each one to the superclass implementation. On the way, callbacks and listeners
 * from the caller are wrapped in a matching MainThread class, so the superclass receives the
 * wrapper and never the caller's object. Many operations are also handed as a lambda to
 * ThreadHelper.postUIThread instead of being called inline. The other operations call the
 * superclass on the caller's thread. This object holds no fields of its own, so any state, such as
 * registered listeners or login status, belongs to the superclass.
 */
package com.wellevex.nosdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.CreateDeeplinkData
import com.wellevex.nosdk.bean.DeepLinkPageParam
import com.wellevex.nosdk.bean.DeviceInfo
import com.wellevex.nosdk.bean.FacebookGameRequestContent
import com.wellevex.nosdk.bean.FacebookMessengerShareContent
import com.wellevex.nosdk.bean.GameContactUsParam
import com.wellevex.nosdk.bean.GetAnnouncementParam
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.QueryOrderInfo
import com.wellevex.nosdk.bean.RequestSocialChannelTokenParam
import com.wellevex.nosdk.bean.WebOptions
import com.wellevex.nosdk.callback.OnCheckAgeGateListener
import com.wellevex.nosdk.callback.OnDeepLinkListener
import com.wellevex.nosdk.callback.OnFacebookShareListener
import com.wellevex.nosdk.callback.OnGetUserInfoCallback
import com.wellevex.nosdk.callback.OnLinkChannelListener
import com.wellevex.nosdk.callback.OnLoginChannelAuthCancelListener
import com.wellevex.nosdk.callback.OnOmniWebJsBridgeCallListener
import com.wellevex.nosdk.callback.OnOpenAppListener
import com.wellevex.nosdk.callback.OnOpenWebListener
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.OnReceiveAIHelpPushListener
import com.wellevex.nosdk.callback.OnScreenCaptureListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.OnSwitchAccountListener
import com.wellevex.nosdk.callback.OnTransferAccountListener
import com.wellevex.nosdk.callback.OnUploadLogListener
import com.wellevex.nosdk.callback.OnWordFilterListener
import com.wellevex.nosdk.callback.SdkInitCallback
import com.wellevex.nosdk.callback.SdkLoginCallback
import com.wellevex.nosdk.callback.SdkLogoutCallback
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback
import com.wellevex.nosdk.callback.game.MainThreadFriendsCallback
import com.wellevex.nosdk.callback.game.MainThreadNullCheckedStringCallback
import com.wellevex.nosdk.callback.game.MainThreadGuardedStringCallback
import com.wellevex.nosdk.callback.game.MainThreadGenericCallback
import com.wellevex.nosdk.callback.game.MainThreadGenericSingleCallback
import com.wellevex.nosdk.callback.game.MainThreadStringCallback
import com.wellevex.nosdk.callback.game.MainThreadFacebookShareListener
import com.wellevex.nosdk.callback.game.MainThreadLinkChannelListener
import com.wellevex.nosdk.callback.game.MainThreadAuthCancelListener
import com.wellevex.nosdk.callback.game.MainThreadJsBridgeCallListener
import com.wellevex.nosdk.callback.game.MainThreadOpenAppListener
import com.wellevex.nosdk.callback.game.MainThreadOpenWebListener
import com.wellevex.nosdk.callback.game.MainThreadProductInfoCallback
import com.wellevex.nosdk.callback.game.MainThreadAIHelpPushListener
import com.wellevex.nosdk.callback.game.MainThreadScreenCaptureListener
import com.wellevex.nosdk.callback.game.MainThreadSwitchAccountListener
import com.wellevex.nosdk.callback.game.MainThreadTransferAccountListener
import com.wellevex.nosdk.callback.game.MainThreadUploadLogListener
import com.wellevex.nosdk.callback.game.MainThreadWordFilterListener
import com.wellevex.nosdk.callback.game.MainThreadSdkInitCallback
import com.wellevex.nosdk.callback.game.MainThreadSdkLoginCallback
import com.wellevex.nosdk.callback.game.MainThreadSdkLogoutCallback
import com.wellevex.nosdk.callback.game.MainThreadSdkPaymentCallback
import com.wellevex.nosdk.callback.game.MainThreadUserInfoCallback
import com.wellevex.nosdk.callback.game.MainThreadDeepLinkListener
import com.wellevex.nosdk.callback.game.MainThreadAgeGateListener
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.web.OmniUrl
import com.wellevex.nosdk.web.OmniWebOptions
import com.wellevex.nosdk.web.cache.PreloadConfig

import org.json.JSONException
import org.json.JSONObject

/**
 * Kotlin object, so exactly one instance exists and every override here shares the superclass
 * state of that instance.
 */
object OmniSdkApiManager : OmniSdkApiManager2() {

    @JvmStatic
    fun getInstance() = this

    @Throws(JSONException::class)
    override fun activateRemoteConfig(callback: OnSdkSingleCallback<String>?) {
        super.activateRemoteConfig(MainThreadNullCheckedStringCallback(callback))
    }

    /**
     * Both the superclass call and the wrapper construction happen inside the posted lambda, so
     * the caller's data string and callback stay captured until that lambda runs.
     */
    override fun callOmniWebJsFunction(data: String, callback: OnSdkCallback<String>) {
        ThreadHelper.postUIThread { super.callOmniWebJsFunction(data, MainThreadGenericCallback(callback)) }
    }

    /**
     * Has no result to wrap, so only the call itself is posted. The same posting-only pattern is
     * used by the other argument-free operations below, such as logout and closeLoginView.
     */
    override fun checkAgeGate() {
        ThreadHelper.postUIThread { super.checkAgeGate() }
    }

    override fun checkAndRestoreUnfinishedOrder() {
        ThreadHelper.postUIThread { super.checkAndRestoreUnfinishedOrder() }
    }

    override fun clearWebViewCache(context: Context) {
        ThreadHelper.postUIThread { super.clearWebViewCache(context) }
    }

    override fun closeLoginView() {
        ThreadHelper.postUIThread { super.closeLoginView() }
    }

    /**
     * Not posted: the superclass runs on the caller's thread, and only the callback path goes
     * through the wrapper.
     */
    override fun createDeepLinkUrl(path: String?, callback: OnSdkCallback<String>?) {
        super.createDeepLinkUrl(path, MainThreadGenericCallback(callback))
    }

    override fun createDeepLinkUrlV2(
        path: String?,
        deepLinkPageParam: DeepLinkPageParam,
        callback: OnSdkCallback<CreateDeeplinkData>?
    ) {
        super.createDeepLinkUrlV2(path, deepLinkPageParam, MainThreadGenericCallback(callback))
    }

    override fun createTransferCode(callback: OnSdkCallback<String>) {
        super.createTransferCode(MainThreadGenericCallback(callback))
    }

    override fun deleteFacebookAppRequestIds(
        requestId: String?,
        onSdkCallback: OnSdkCallback<String>
    ) {
        super.deleteFacebookAppRequestIds(requestId, MainThreadGenericCallback(onSdkCallback))
    }

    /**
     * Uses the same null-checked wrapper as activateRemoteConfig and fetchRemoteConfig, so these
     * three remote-config calls deliver through one wrapper type.
     */
    @Throws(JSONException::class)
    override fun fetchAndActivateRemoteConfig(callback: OnSdkSingleCallback<String>?) {
        super.fetchAndActivateRemoteConfig(MainThreadNullCheckedStringCallback(callback))
    }

    /**
     * cacheExpiration is passed through unchanged; this layer does not check its range.
     */
    @Throws(JSONException::class)
    override fun fetchRemoteConfig(cacheExpiration: Int, callback: OnSdkSingleCallback<String>?) {
        super.fetchRemoteConfig(cacheExpiration, MainThreadNullCheckedStringCallback(callback))
    }

    override fun getAllowSellState(callback: OnSdkCallback<Int>) {
        super.getAllowSellState(MainThreadGenericCallback(callback))
    }

    override fun getAnnouncementList(
        param: GetAnnouncementParam,
        onSdkSingleCallback: OnSdkSingleCallback<String>
    ) {
        super.getAnnouncementList(param, MainThreadGenericSingleCallback(onSdkSingleCallback))
    }

    override fun getAuthToken(tokenFlag: String, callback: OnSdkCallback<String>) {
        super.getAuthToken(tokenFlag, MainThreadGenericCallback(callback))
    }

    /**
     * Unlike most query methods here, this one is posted as well as wrapped, so the token status
     * lookup in the superclass starts only when the posted lambda runs.
     */
    override fun getChannelTokenStatus(type: ChannelType?, sdkCallback: OnSdkSingleCallback<Int>) {
        ThreadHelper.postUIThread {
            super.getChannelTokenStatus(
                type,
                MainThreadGenericSingleCallback(sdkCallback)
            )
        }
    }

    override fun getDeviceInfo(context: Context, callback: OnSdkCallback<DeviceInfo>) {
        super.getDeviceInfo(context, MainThreadGenericCallback(callback))
    }

    override fun getFacebookAppRequestInfo(
        requestId: String?,
        onSdkCallback: OnSdkCallback<String>
    ) {
        super.getFacebookAppRequestInfo(requestId, MainThreadGenericCallback(onSdkCallback))
    }

    override fun getFirebaseAppInstanceId(
        context: Context,
        callback: OnSdkCallback<String>
    ) {
        super.getFirebaseAppInstanceId(context, MainThreadGenericCallback(callback))
    }

    override fun getGoogleAdvertisingID(
        context: Context,
        callback: OnSdkCallback<String>
    ) {
        super.getGoogleAdvertisingID(context, MainThreadGenericCallback(callback))
    }

    override fun getMailAllowState(onSdkCallback: OnSdkCallback<Int>) {
        super.getMailAllowState(MainThreadGenericCallback(onSdkCallback))
    }

    override fun getSocialChannelToken(
        requestSocialChannelTokenParam: RequestSocialChannelTokenParam,
        callback: OnSdkCallback<String>
    ) {
        super.getSocialChannelToken(
            requestSocialChannelTokenParam,
            MainThreadGenericCallback(callback)
        )
    }

    /**
     * A null callback is accepted and wrapped; the superclass always gets a
     * MainThreadUserInfoCallback instance.
     */
    override fun getUserInfo(callback: OnGetUserInfoCallback?) {
        ThreadHelper.postUIThread { super.getUserInfo(MainThreadUserInfoCallback(callback)) }
    }

    /**
     * Delegates to this object's own four-argument init, not to super, so posting and
     * MainThreadSdkInitCallback wrapping are applied exactly once. Calling super.init here would
     * skip both.
     */
    override fun init(activity: Activity?, callback: SdkInitCallback) {
        init(activity, null, null, callback)
    }

    /**
     * Uses MainThreadGuardedStringCallback, not the null-checked wrapper of the other
     * remote-config methods. Keep these wrapper choices as they are unless both classes are
     * checked. The two long values are forwarded untouched.
     */
    override fun initRemoteConfig(
        context: Context,
        timeoutOfFetch: Long,
        minimumFetchInterval: Long,
        callback: OnSdkSingleCallback<String>?
    ) {
        super.initRemoteConfig(
            context,
            timeoutOfFetch,
            minimumFetchInterval,
            MainThreadGuardedStringCallback(callback)
        )
    }

    /**
     * Runs on the caller's thread; only the listener is wrapped.
     */
    override fun initWordFilter(context: Context, listener: OnWordFilterListener) {
        super.initWordFilter(context, MainThreadWordFilterListener(listener))
    }

    /**
     * Posted with no callback; a null type is forwarded as is.
     */
    override fun linkChannel(type: ChannelType?) {
        ThreadHelper.postUIThread { super.linkChannel(type) }
    }

    /**
     * Posted; the no-channel login overload. The typed overload near the end of the object follows
     * the same pattern.
     */
    override fun login(callback: SdkLoginCallback?) {
        ThreadHelper.postUIThread { super.login(MainThreadSdkLoginCallback(callback)) }
    }

    override fun loginChannelWithNoAuth(
        type: ChannelType?,
        onSdkCallback: OnSdkCallback<ChannelLoginData>
    ) {
        ThreadHelper.postUIThread {
            super.loginChannelWithNoAuth(
                type,
                MainThreadGenericCallback(onSdkCallback)
            )
        }
    }

    /**
     * Not posted, unlike login: the superclass runs on the caller's thread, with the callback
     * wrapped in the same MainThreadSdkLoginCallback type as the other login paths.
     */
    override fun loginWithTransferCode(transferCode: String?, callback: SdkLoginCallback) {
        super.loginWithTransferCode(transferCode, MainThreadSdkLoginCallback(callback))
    }

    override fun logout() {
        ThreadHelper.postUIThread { super.logout() }
    }

    /**
     * All five arguments, including maxSelectedStickers, reach the superclass unchanged inside the
     * posted lambda; no callback is involved.
     */
    override fun openBitmojiStickerPickerView(
        activity: Activity,
        aspectRatio: Boolean,
        showEmoji: Boolean,
        searchText: String,
        maxSelectedStickers: Int
    ) {
        ThreadHelper.postUIThread {
            super.openBitmojiStickerPickerView(
                activity,
                aspectRatio,
                showEmoji,
                searchText,
                maxSelectedStickers
            )
        }
    }

    /**
     * The callback type allows a null result, which is why MainThreadStringCallback is used here
     * rather than the generic or null-checked wrappers.
     */
    override fun openOmniWeb(
        activity: Activity,
        url: OmniUrl,
        options: OmniWebOptions,
        callback: OnSdkSingleCallback<String?>?
    ) {
        ThreadHelper.postUIThread {
            super.openOmniWeb(
                activity, url, options,
                MainThreadStringCallback(callback)
            )
        }
    }

    override fun openWeb(
        activity: Activity,
        url: String?,
        isNative: Boolean,
        listener: OnOpenWebListener?
    ) {
        ThreadHelper.postUIThread {
            super.openWeb(
                activity,
                url,
                isNative,
                MainThreadOpenWebListener(listener)
            )
        }
    }

    /**
     * Posted and wrapped; params may be null and is forwarded without a check.
     */
    override fun pay(params: PaymentParams?, callback: SdkPaymentCallback?) {
        ThreadHelper.postUIThread {
            super.pay(
                params,
                MainThreadSdkPaymentCallback(callback)
            )
        }
    }

    /**
     * Same wrapper type as pay, but not posted, so the subscription purchase starts on the
     * caller's thread.
     */
    override fun paySub(params: PaymentParams, callback: SdkPaymentCallback) {
        super.paySub(
            params,
            MainThreadSdkPaymentCallback(callback)
        )
    }

    /**
     * url, postBody and header reach the superclass unchanged; the single-result callback is
     * wrapped in MainThreadGenericSingleCallback.
     */
    override fun postGameRequest(
        url: String,
        postBody: String?,
        header: String?,
        callback: OnSdkSingleCallback<String>
    ) {
        super.postGameRequest(url, postBody, header, MainThreadGenericSingleCallback(callback))
    }

    override fun preloadOmniWebResource(
        context: Context,
        jsonConfigUrl: String,
        callback: OnSdkCallback<PreloadConfig>
    ) {
        super.preloadOmniWebResource(
            context,
            jsonConfigUrl,
            MainThreadGenericCallback(callback)
        )
    }

    /**
     * A null achievementId or callback is forwarded; the callback still becomes a non-null
     * wrapper.
     */
    override fun queryAchievementInfo(
        context: Context,
        achievementId: String?,
        callback: OnSdkCallback<String>?
    ) {
        super.queryAchievementInfo(context, achievementId, MainThreadGenericCallback(callback))
    }

    override fun queryChannelUserPermission(
        channelType: ChannelType,
        callback: OnSdkCallback<JSONObject>
    ) {
        super.queryChannelUserPermission(channelType, MainThreadGenericCallback(callback))
    }

    /**
     * pageIndex and pageSize are forwarded without checks; MainThreadFriendsCallback is specific
     * to the friends-query callback type.
     */
    override fun queryFacebookFriends(
        pageIndex: Int,
        pageSize: String?,
        callback: SdkQueryFacebookFriendsCallback?
    ) {
        super.queryFacebookFriends(pageIndex, pageSize, MainThreadFriendsCallback(callback))
    }

    /**
     * retryCount is passed through unchanged, so any retry limit is enforced in the superclass,
     * not here.
     */
    override fun queryLastOrder(retryCount: Int, callback: OnSdkCallback<QueryOrderInfo>) {
        super.queryLastOrder(retryCount, MainThreadGenericCallback(callback))
    }

    /**
     * A null productIdList is forwarded as is.
     */
    override fun queryProductInfo(
        productIdList: IntArray?,
        callback: OnQueryProductInfoCallback?
    ) {
        super.queryProductInfo(productIdList, MainThreadProductInfoCallback(callback))
    }

    override fun querySubProductInfo(ids: IntArray?, callback: OnSdkSingleCallback<String>) {
        super.querySubProductInfo(ids, MainThreadGenericSingleCallback(callback))
    }

    override fun requestAppReviewFlow(activity: Activity) {
        ThreadHelper.postUIThread {
            super.requestAppReviewFlow(activity)
        }
    }

    /**
     * The return forwards the superclass's Unit result; it behaves the same as a plain call.
     */
    override fun sendGameContactUsMail(param: GameContactUsParam, callback: OnSdkCallback<String>) {
        return super.sendGameContactUsMail(param, MainThreadGenericCallback(callback))
    }

    /**
     * Pure pass-through: no posting and no wrapping, since there is no callback.
     */
    override fun sendPhoneMessage(activity: Activity, phoneNumber: String?, message: ByteArray?) {
        super.sendPhoneMessage(activity, phoneNumber, message)
    }

    /**
     * Registers a wrapped Int callback rather than a listener type; any later counts the
     * superclass reports go to the wrapper.
     */
    override fun setAIHelpUnreadMessageCountListener(callback: OnSdkCallback<Int>) {
        super.setAIHelpUnreadMessageCountListener(MainThreadGenericCallback(callback))
    }

    override fun setAchievementSteps(
        context: Context,
        achievementId: String,
        steps: Int,
        callback: OnSdkCallback<Boolean>?
    ) {
        super.setAchievementSteps(
            context,
            achievementId,
            steps,
            MainThreadGenericCallback(callback)
        )
    }

    /**
     * state is forwarded unchanged.
     */
    override fun setAllowSellState(state: Int, callback: OnSdkCallback<Any>) {
        super.setAllowSellState(state, MainThreadGenericCallback(callback))
    }

    /**
     * Each listener setter wraps once, at registration. The superclass keeps whatever it is given,
     * so a later getter or comparison in the superclass sees the wrapper, not the caller's
     * listener.
     */
    override fun setDeepLinkListener(listener: OnDeepLinkListener?) {
        super.setDeepLinkListener(MainThreadDeepLinkListener(listener))
    }

    override fun setFacebookShareListener(listener: OnFacebookShareListener?) {
        super.setFacebookShareListener(MainThreadFacebookShareListener(listener))
    }

    override fun setLinkChannelListener(listener: OnLinkChannelListener?) {
        super.setLinkChannelListener(MainThreadLinkChannelListener(listener))
    }

    /**
     * Non-null listener here, unlike setLinkChannelListener, which accepts null.
     */
    override fun setLoginChannelAuthCancelListener(listener: OnLoginChannelAuthCancelListener) {
        super.setLoginChannelAuthCancelListener(MainThreadAuthCancelListener(listener))
    }

    override fun setLogoutCallback(callback: SdkLogoutCallback?) {
        super.setLogoutCallback(MainThreadSdkLogoutCallback(callback))
    }

    override fun setOmniWebJsBridgeCallListener(listener: OnOmniWebJsBridgeCallListener) {
        super.setOmniWebJsBridgeCallListener(MainThreadJsBridgeCallListener(listener))
    }

    override fun setOnCheckAgeGateListener(listener: OnCheckAgeGateListener?) {
        super.setOnCheckAgeGateListener(MainThreadAgeGateListener(listener))
    }

    override fun setOnOpenAppListener(listener: OnOpenAppListener?) {
        super.setOnOpenAppListener(MainThreadOpenAppListener(listener))
    }

    override fun setOnReceiveAIHelpPushListener(listener: OnReceiveAIHelpPushListener) {
        super.setOnReceiveAIHelpPushListener(MainThreadAIHelpPushListener(listener))
    }

    /**
     * The privacy-view listener is a generic single callback, so it uses
     * MainThreadGenericSingleCallback rather than a dedicated listener wrapper.
     */
    override fun setOnShowPrivacyViewListener(listener: OnSdkSingleCallback<Any>) {
        super.setOnShowPrivacyViewListener(MainThreadGenericSingleCallback(listener))
    }

    override fun setOnSwitchAccountListener(listener: OnSwitchAccountListener?) {
        super.setOnSwitchAccountListener(MainThreadSwitchAccountListener(listener))
    }

    /**
     * Uses the same MainThreadSdkPaymentCallback wrapper as pay and paySub.
     */
    override fun setRestoreOrderCallback(callback: SdkPaymentCallback?) {
        super.setRestoreOrderCallback(MainThreadSdkPaymentCallback(callback))
    }

    override fun setTransferAccountListener(listener: OnTransferAccountListener) {
        super.setTransferAccountListener(MainThreadTransferAccountListener(listener))
    }

    /**
     * Posted with no callback; the activity and content are held by the lambda until it runs.
     */
    override fun shareAppToFbFriends(activity: Activity, content: FacebookGameRequestContent) {
        ThreadHelper.postUIThread {
            super.shareAppToFbFriends(
                activity,
                content
            )
        }
    }

    /**
     * The lambda keeps the Bitmap reference until the posted call runs, so the bitmap should not
     * be recycled before then.
     */
    override fun shareImage(bitmap: Bitmap?, title: String?) {
        ThreadHelper.postUIThread { super.shareImage(bitmap, title) }
    }

    override fun shareImageToFb(activity: Activity, bitmap: Bitmap?) {
        ThreadHelper.postUIThread { super.shareImageToFb(activity, bitmap) }
    }

    override fun shareLinkToFb(activity: Activity, link: String?) {
        ThreadHelper.postUIThread { super.shareLinkToFb(activity, link) }
    }

    override fun shareLinkToFbMessenger(activity: Activity, link: String?) {
        ThreadHelper.postUIThread { super.shareLinkToFbMessenger(activity, link) }
    }

    override fun shareText(title: String?, text: String?) {
        ThreadHelper.postUIThread { super.shareText(title, text) }
    }

    override fun shareToFbMessenger(
        activity: Activity,
        content: FacebookMessengerShareContent
    ) {
        ThreadHelper.postUIThread {
            super.shareToFbMessenger(
                activity,
                content
            )
        }
    }

    /**
     * Wraps two callbacks separately: requestCodeCallback in the two-method generic wrapper and
     * callback in the single-result wrapper. Either may be null and still becomes a wrapper
     * object. Not posted.
     */
    override fun showAchievement(
        activity: Activity,
        requestCodeCallback: OnSdkCallback<Boolean>?,
        callback: OnSdkSingleCallback<Int>?
    ) {
        super.showAchievement(
            activity,
            MainThreadGenericCallback(requestCodeCallback),
            MainThreadGenericSingleCallback(callback)
        )
    }

    /**
     * requestCode and resultCode are passed through unchanged, and the two callbacks are wrapped
     * the same way as in showAchievement.
     */
    override fun showLeaderBoard(
        context: Activity,
        leaderBoardId: String?,
        requestCode: Int,
        resultCode: Int,
        requestCodeCallback: OnSdkCallback<Boolean>?,
        callback: OnSdkSingleCallback<Int>?
    ) {
        super.showLeaderBoard(
            context,
            leaderBoardId,
            requestCode,
            resultCode,
            MainThreadGenericCallback(requestCodeCallback),
            MainThreadGenericSingleCallback(callback)
        )
    }

    /**
     * A null activity is forwarded inside the posted lambda.
     */
    override fun showLoganUploadView(activity: Activity?) {
        ThreadHelper.postUIThread { super.showLoganUploadView(activity) }
    }

    override fun showPersonalCenter() {
        ThreadHelper.postUIThread { super.showPersonalCenter() }
    }

    override fun showPersonalCenterAndLinkChannel(type: ChannelType?) {
        ThreadHelper.postUIThread { super.showPersonalCenterAndLinkChannel(type) }
    }

    /**
     * Not posted, so the superclass is called on whatever thread the caller uses.
     */
    override fun showToast(activity: Activity, message: String?) {
        super.showToast(activity, message)
    }

    /**
     * Posted and wrapped; stopMonitorScreenShot is posted the same way, so both go through
     * ThreadHelper.postUIThread.
     */
    override fun startMonitorScreenShot(activity: Activity, listener: OnScreenCaptureListener?) {
        ThreadHelper.postUIThread {
            super.startMonitorScreenShot(
                activity,
                MainThreadScreenCaptureListener(listener)
            )
        }
    }

    override fun stopMonitorScreenShot() {
        ThreadHelper.postUIThread { super.stopMonitorScreenShot() }
    }

    /**
     * value is a Long score passed through unchanged; not posted.
     */
    override fun submitLeaderBoard(
        context: Context,
        leaderBoardId: String,
        value: Long,
        callback: OnSdkCallback<Boolean>?
    ) {
        super.submitLeaderBoard(context, leaderBoardId, value, MainThreadGenericCallback(callback))
    }

    /**
     * Runs on the caller's thread; the optional Boolean callback is wrapped even when null.
     */
    override fun unlockAchievement(
        context: Context,
        achievementId: String,
        callback: OnSdkCallback<Boolean>?
    ) {
        super.unlockAchievement(context, achievementId, MainThreadGenericCallback(callback))
    }

    /**
     * The data array is passed by reference, not copied here, so the caller should not change it
     * while the upload is in progress.
     */
    override fun uploadFile(
        data: ByteArray,
        fileContentType: String,
        filePattern: String,
        callback: OnSdkCallback<String>?
    ) {
        super.uploadFile(data, fileContentType, filePattern, MainThreadGenericCallback(callback))
    }

    /**
     * targetDate is an Int forwarded as is; the listener is wrapped in
     * MainThreadUploadLogListener.
     */
    override fun uploadLogan(
        targetDate: Int,
        listener: OnUploadLogListener
    ) {
        super.uploadLogan(targetDate, MainThreadUploadLogListener(listener))
    }

    /**
     * Overload taking a DeepLinkPageParam with a String result, separate from createDeepLinkUrlV2,
     * which returns CreateDeeplinkData.
     */
    override fun createDeepLinkUrl(
        path: String?,
        deepLinkPageParam: DeepLinkPageParam,
        callback: OnSdkCallback<String>?
    ) {
        super.createDeepLinkUrl(path, deepLinkPageParam, MainThreadGenericCallback(callback))
    }

    /**
     * Activity-taking overload of the earlier deleteFacebookAppRequestIds; both run on the
     * caller's thread with the same wrapper.
     */
    override fun deleteFacebookAppRequestIds(
        activity: Activity,
        requestId: String?,
        onSdkCallback: OnSdkCallback<String>
    ) {
        super.deleteFacebookAppRequestIds(activity, requestId, MainThreadGenericCallback(onSdkCallback))
    }

    /**
     * Activity-taking overload; same direct call and wrapper as the two-argument version.
     */
    override fun getFacebookAppRequestInfo(activity: Activity, requestId: String?, onSdkCallback: OnSdkCallback<String>) {
        super.getFacebookAppRequestInfo(activity, requestId, MainThreadGenericCallback(onSdkCallback))
    }

    /**
     * Both init overloads end here. The whole superclass init, including building
     * MainThreadSdkInitCallback, runs inside the posted lambda, and consumerAppId and
     * acntMjrVrsnId may be null.
     */
    override fun init(activity: Activity?, consumerAppId: String?, acntMjrVrsnId: String?, callback: SdkInitCallback) {
        ThreadHelper.postUIThread {
            super.init(
                activity,
                consumerAppId,
                acntMjrVrsnId,
                MainThreadSdkInitCallback(callback)
            )
        }
    }

    /**
     * Channel-specific login; a null type is forwarded, and the wrapper matches the other login
     * overloads.
     */
    override fun login(type: ChannelType?, callback: SdkLoginCallback?) {
        ThreadHelper.postUIThread { super.login(type, MainThreadSdkLoginCallback(callback)) }
    }

    /**
     * WebOptions overload of openWeb; posted and wrapped like the Boolean isNative version.
     */
    override fun openWeb(
        activity: Activity,
        url: String?,
        webOptions: WebOptions,
        listener: OnOpenWebListener?
    ) {
        ThreadHelper.postUIThread {
            super.openWeb(
                activity,
                url,
                webOptions,
                MainThreadOpenWebListener(listener)
            )
        }
    }

    /**
     * Context-taking overload; the posted lambda captures context and bitmap until it runs.
     */
    override fun shareImage(context: Context?, bitmap: Bitmap?, title: String?) {
        ThreadHelper.postUIThread { super.shareImage(context, bitmap, title) }
    }

    /**
     * Context-taking overload of shareText, posted like the two-argument version.
     */
    override fun shareText(context: Context?, title: String?, text: String?) {
        ThreadHelper.postUIThread { super.shareText(context, title, text) }
    }

}
