/*
 * Wraps the Amazon Appstore purchasing service and exposes its requests as suspend functions that
 * return Result2. Each service call returns only a request id, and the answer arrives later on one
 * registered PurchasingListener. Product-data and purchase answers are matched to their requests
 * by request id, using paired maps of waiting callbacks and early answers, so either side may
 * arrive first. User-data and purchase-update requests each keep one pending callback, which also
 * blocks overlapping calls. User data is cached after a successful lookup, and a price string can
 * be matched to a currency from a marketplace code.
 */
package com.wellevex.nosdk.channel.pay.helper

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.utils.SafeContinuation2
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Constructing this posts listener registration to the UI thread instead of registering inline.
 */
class AmazonIapHelper(context: Context) {

    private val tag = "AmazonIAP"
    
    /**
     * Holds the last user data from a SUCCESSFUL answer. getAmazonUserData answers from it without
     * a new request, and both user-data paths replace it only when userId or marketplace differ.
     */
    private var userData: UserData? = null
    /**
     * Pending callback of getAmazonUserData. While it is non-null a request is in flight, so a
     * second call fails at once instead of queuing.
     */
    private var userDataCallback: OnSdkSingleCallback<UserDataResponse?>? = null
    /**
     * Pending callback of asyncUpdateUserData. While it is set, further async refreshes are
     * ignored.
     */
    private var asyncUserDataCallback: OnSdkSingleCallback<UserDataResponse?>? = null
    /**
     * Single pending callback for getPurchaseUpdates, cleared once the listener delivers an
     * answer.
     */
    private var purchaseUpdatesCallback: OnSdkSingleCallback<PurchaseUpdatesResponse?>? = null
    /**
     * Product-data callbacks still waiting for an answer, keyed by request id string. An entry is
     * removed when its answer is delivered.
     */
    private val productDataCallbacks: ConcurrentHashMap<String, OnSdkSingleCallback<ProductDataResponse>> = ConcurrentHashMap()
    /**
     * Product-data answers that arrived before their callback was registered. Each is held until
     * registerProductDataCallback takes it.
     */
    private val productDataResponses: ConcurrentHashMap<String, ProductDataResponse> = ConcurrentHashMap()
    /**
     * Purchase callbacks and early purchase answers follow the same request-id handshake as the
     * two product-data maps above.
     */
    private val purchaseCallbacks: ConcurrentHashMap<String, OnSdkSingleCallback<PurchaseResponse>> = ConcurrentHashMap()
    private val purchaseResponses: ConcurrentHashMap<String, PurchaseResponse> = ConcurrentHashMap()

    /**
     * Receives every service answer and hands each one to the matching pending callback.
     */
    private val purchasingListener = object: PurchasingListener {

        override fun onProductDataResponse(p0: ProductDataResponse?) {
            LogUtils.d("$tag, onProductDataResponse: $p0")
            p0?.run {
                val requestId = requestId.toString()
                // The entry is removed rather than read, so each answer reaches its callback once
                // and finished requests do not stay in the map. If the answer beats registration,
                // it is parked in productDataResponses instead.
                val productDataCallback = productDataCallbacks.remove(requestId)
                if (productDataCallback != null) {
                    LogUtils.d("$tag, find productData callback[$requestId], callback data")
                    productDataCallback.onCallback(this)
                } else {
                    LogUtils.d("$tag, not find productData callback[$requestId], save productDataResponse to temp")
                    productDataResponses[requestId] = this
                }
            }
        }

        override fun onPurchaseResponse(p0: PurchaseResponse?) {
            LogUtils.d("$tag, onPurchaseResponse: $p0")
            p0?.run {
                val requestId = requestId.toString()
                // Uses the same handshake as product data, over the purchase maps.
                val paymentCallback = purchaseCallbacks.remove(requestId)
                if (paymentCallback != null) {
                    LogUtils.d("$tag, find purchase callback[$requestId], callback data")
                    paymentCallback.onCallback(this)
                } else {
                    LogUtils.d("$tag, not find purchase callback[$requestId], save purchaseResponse to temp")
                    purchaseResponses[requestId] = this
                }
            }
        }

        override fun onPurchaseUpdatesResponse(p0: PurchaseUpdatesResponse?) {
            LogUtils.d("$tag, onPurchaseUpdatesResponse: $p0")
            // Only a query started by getPurchaseUpdates is answered; an answer with no pending
            // callback is only logged. The slot is cleared so the next query can start.
            if (purchaseUpdatesCallback != null) {
                purchaseUpdatesCallback?.onCallback(p0)
                purchaseUpdatesCallback = null
            }
        }

        override fun onUserDataResponse(p0: UserDataResponse?) {
            LogUtils.d("$tag, onUserDataResponse: $p0")
            // One answer completes both the getAmazonUserData and the asyncUpdateUserData
            // callbacks when both are pending, and each slot is cleared afterwards.
            if (userDataCallback != null) {
                userDataCallback?.onCallback(p0)
                userDataCallback = null
            }
            if (asyncUserDataCallback != null) {
                asyncUserDataCallback?.onCallback(p0)
                asyncUserDataCallback = null
            }
        }
    }

    init {
        LogUtils.d("$tag, init amazon iap helper")
        // Answers reach the pending callbacks only through this listener, so registration must run
        // before any of them can complete.
        ThreadHelper.postUIThread(Runnable {
            registerListener(context, this)
        })
    }

    private fun registerListener(context: Context, helper: AmazonIapHelper) {
        try {
            PurchasingService.registerListener(context, helper.purchasingListener)
            // Pending purchases are enabled after the listener is registered. A failure in either
            // call is only printed.
            PurchasingService.enablePendingPurchases()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Strips commas, non-breaking spaces and dots, then one leading zero, and leaves any symbol
     * and the digits. For example, "1,234.56" gives "123456", and "0.99" gives "099" and then
     * "99". A currency symbol stays in place for getCurrencyInfo to remove.
     */
    fun normalizePrice(price: String): String {
        var value = price.replace(",", "")
            .replace("\u00A0", "")
            .replace(".", "")
        LogUtils.d("price = $price, after handle => $value")
        if (value.startsWith("0")) {
            value = value.substring(1)
            LogUtils.d("the price start with 0, handle => $value")
        }
        return value
    }
    /**
     * Maps a marketplace country code to a locale whose currency and symbols getCurrencyInfos
     * uses. Unlisted codes become a country-only locale.
     */
    private fun toLocale(marketplace: String): Locale {
        return when(marketplace) {
            "US" -> {
                Locale.US
            }
            "BR" -> {
                Locale("pt", "BR")
            }
            "DE" -> {
                Locale.GERMANY
            }
            "ES" -> {
                Locale("es", "ES")
            }
            "FR" -> {
                Locale.FRANCE
            }
            "IT" -> {
                Locale.ITALY
            }
            "GB" -> {
                Locale.UK
            }
            "MX" -> {
                Locale("es", "MX")
            }
            "IN" -> {
                Locale("en", "IN")
            }
            "AU" -> {
                Locale("en", "AU")
            }
            "CA" -> {
                Locale.CANADA
            }
            "JP" -> {
                Locale.JAPAN
            }
            else -> {
                Locale("", marketplace)
            }
        }
    }

    /**
     * Refreshes the cached user data without waiting and returns at once. The listener later
     * updates userData, but only on a SUCCESSFUL answer that has user data and only when userId or
     * marketplace changed.
     */
    fun asyncUpdateUserData() {
        LogUtils.d("$tag, asyncUpdateAmazonUserData")
        if (asyncUserDataCallback != null) {
            LogUtils.d("$tag doing asyncUpdateUserData, ignore")
            return
        }
        asyncUserDataCallback = object: OnSdkSingleCallback<UserDataResponse?> {
            override fun onCallback(data: UserDataResponse?) {
                val tempUserData = data?.userData
                if (data?.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL && tempUserData != null) {
                    // 已存在 userData 且 userId、marketplace 一样 => 无需更新
                    if (userData?.userId == tempUserData.userId && 
                        userData?.marketplace == tempUserData.marketplace) {
                        LogUtils.d("$tag asyncUpdateAmazonUserData not need update userData")
                        return
                    }

                    LogUtils.d("$tag asyncUpdateAmazonUserData update userData, old[$userData] => new[$tempUserData]")
                    userData = tempUserData
                }
            }
        }
        LogUtils.d("$tag, call amazon getUserData")
        try {
            PurchasingService.getUserData()
        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing the slot lets a later call try again when the request could not be sent.
            asyncUserDataCallback = null
        }
    }

    /**
     * Returns the cached user data at once when present; otherwise it sends one request and
     * suspends until the listener answers. A call made while another request is pending fails
     * immediately with a message instead of waiting. The result message holds the request status,
     * or "unknown error" for a null answer.
     */
    suspend fun getAmazonUserData() = suspendCoroutine<Result2<UserData>> { continuation ->
        val tempUserData = userData
        if (tempUserData != null) {
            LogUtils.d("$tag getAmazonUserData, use tempUserData=$tempUserData")
            val result = Result2<UserData>().apply {
                this.data = tempUserData
                this.success = true
            }
            continuation.resume(result)
            return@suspendCoroutine
        }

        if (userDataCallback != null) {
            continuation.resume(Result2<UserData>().apply {
                message = "get user data failed, doing getting user data"
            })
            return@suspendCoroutine
        }

        // Both the listener callback and the exception path below resume through this wrapper.
        val wrapper = SafeContinuation2(continuation)
        userDataCallback = object: OnSdkSingleCallback<UserDataResponse?> {
            override fun onCallback(data: UserDataResponse?) {
                val result = Result2<UserData>().apply {
                    message = data?.requestStatus?.toString() ?: "unknown error"
                }
                if (data != null && data.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
                    result.apply {
                        success = true
                        this.data = data.userData
                    }

                    val tempUserData = data.userData
                    // 已存在 userData 且 userId、marketplace 一样 => 无需更新
                    if (userData?.userId == tempUserData.userId &&
                            userData?.marketplace == tempUserData.marketplace) {
                        LogUtils.d("$tag getAmazonUserData not need update userData")
                        wrapper.resume(result)
                        return
                    }

                    LogUtils.d("$tag getAmazonUserData update userData, old[$userData] => new[$tempUserData]")
                    userData = tempUserData
                }
                wrapper.resume(result)
            }
        }

        try {
            PurchasingService.getUserData()
        } catch (e: Exception) {
            e.printStackTrace()
            // Clearing the slot keeps a failed send from blocking every later call.
            userDataCallback = null
            wrapper.resume(Result2<UserData>().apply {
                message = "getUserData exception: ${e.message}"
            })
        }
    }

    /**
     * Sends one product-data request and suspends until its answer arrives, or returns null if
     * sending throws. The request id is known only after sending, so the callback is registered
     * afterwards and picks up any answer that already arrived.
     */
    private suspend fun getProductData(shopSkus: Set<String>) = suspendCoroutine<ProductDataResponse?> {  continuation ->
        LogUtils.d("$tag, getProductData: $shopSkus")
        val wrapper = SafeContinuation2(continuation)
        val productDataCallback = ProductDataCallback(wrapper)
        try {
            val requestId = PurchasingService.getProductData(shopSkus).toString()
            registerProductDataCallback(requestId, productDataCallback)
        } catch (e: Exception) {
            e.printStackTrace()
            wrapper.resume(null)
        }
    }

    /**
     * Completes at once with a parked early answer; otherwise it parks the callback. Either way,
     * only one side of the handshake remains in the maps for this request id.
     */
    private fun registerProductDataCallback(requestId: String, productDataCallback: OnSdkSingleCallback<ProductDataResponse>) {
        val data = productDataResponses.remove(requestId)
        if (data != null) {
            LogUtils.d("$tag,productDataCallbackData contains requestId[$requestId], callback data")
            productDataCallback.onCallback(data)
        } else {
            LogUtils.d("$tag, add productData requestId[$requestId] callback to map")
            productDataCallbacks[requestId] = productDataCallback
        }
    }

    /**
     * Splits the SKUs into requests of at most 100, sent one after another, and merges every
     * returned product map. For example, 250 SKUs make three requests of 100, 100 and 50. Success
     * is set once any request succeeds, and the message tracks failing statuses only until then.
     * Data is set even when every request fails, and empty input fails without sending a request.
     */
    suspend fun getAmazonProductData(shopSkus: Set<String>): Result2<Map<String, Product>> {
        if (shopSkus.isEmpty()) {
            return Result2<Map<String, Product>>().apply {
                message = "get product data failed, product ids is empty"
            }
        }

        val list = shopSkus.chunked(100)
        LogUtils.d("$tag, getAmazonProductData, sku count = ${shopSkus.size}, queryCount = ${list.size}")
        val result = Result2<Map<String, Product>>()
        val res = HashMap<String, Product>()
        list.forEach {
            val productDataResponse = getProductData(it.toSet())
            result.apply {
                if (productDataResponse?.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    this.success = true
                }
                // Products are merged from any request whose product map is non-null, even when
                // its status was not SUCCESSFUL.
                productDataResponse?.productData?.run {
                    res.putAll(this)
                }
                if (!this.success) {
                    this.message = productDataResponse?.requestStatus?.toString() ?: "unknown error"
                }
            }
        }

        result.data = res
        return result
    }

    /**
     * Only one query may run at a time, so a second call fails immediately instead of waiting.
     */
    suspend fun getPurchaseUpdates() = suspendCoroutine<Result2<PurchaseUpdatesResponse>> { continuation ->
        if (purchaseUpdatesCallback != null) {
            val result = Result2<PurchaseUpdatesResponse>().apply {
                message = "getPurchaseUpdates failed, doing query"
            }
            continuation.resume(result)
            return@suspendCoroutine
        }

        val wrapper = SafeContinuation2(continuation)
        purchaseUpdatesCallback = PurchaseUpdatesCallback(wrapper)
        try {
            // Passing true asks for the full purchase history rather than only the changes since
            // the last query.
            PurchasingService.getPurchaseUpdates(true)
        } catch (e: Exception) {
            e.printStackTrace()
            purchaseUpdatesCallback = null
            wrapper.resume(Result2<PurchaseUpdatesResponse>().apply {
                message = "getPurchaseUpdates exception: ${e.message}"
            })
        }
    }

    /**
     * Builds candidate code and symbol pairs in the order getCurrencyInfo tries them: the
     * marketplace symbol, the default-locale symbol, the bare code, then extras for some markets.
     * For "IN" and "MX" the US candidates are appended after the local ones, so local forms win
     * when both parse.
     */
    private fun getCurrencyInfos(marketplace: String): List<CurrencyInfo> {
        val locale = toLocale(marketplace)
        val currency = Currency.getInstance(locale)

        val infos = ArrayList<CurrencyInfo>()
        // symbol in the marketplace locale
        infos.add(CurrencyInfo(currency.currencyCode, currency.getSymbol(locale)))
        // symbol in the default locale
        infos.add(CurrencyInfo(currency.currencyCode, currency.symbol))
        // currency code used as symbol, eg. USD
        infos.add(CurrencyInfo(currency.currencyCode, currency.currencyCode))
        when(marketplace) {
            "CA" -> {
                infos.add(CurrencyInfo(currency.currencyCode, "CDN$"))
            }
            "IN", "MX" -> {
                // also try the US formats
                infos.addAll(getCurrencyInfos("US"))
            }
        }
        return infos
    }

    /**
     * Uses the same early-answer handshake as registerProductDataCallback, over the purchase maps.
     */
    private fun registerPurchaseCallback(requestId: String, paymentCallback: OnSdkSingleCallback<PurchaseResponse>) {
        val data = purchaseResponses.remove(requestId)
        if (data != null) {
            LogUtils.d("$tag,payCallbackData contains requestId[$requestId], callback data")
            paymentCallback.onCallback(data)
        } else {
            LogUtils.d("$tag, add pay requestId[$requestId] callback to map")
            purchaseCallbacks[requestId] = paymentCallback
        }
    }

    /**
     * Starts a purchase and suspends until PurchaseCallback maps the answer. If sending throws, it
     * resumes with code 10010 and the exception message.
     */
    suspend fun payAmazon(productId: String) = suspendCoroutine<Result2<PurchaseResponse>> { continuation ->
        LogUtils.d("$tag, payAmazon: $productId")
        val wrapper = SafeContinuation2(continuation)
        val paymentCallback = PurchaseCallback(wrapper)
        try {
            val requestId = PurchasingService.purchase(productId).toString()
            registerPurchaseCallback(requestId, paymentCallback)
        } catch (e: Exception) {
            e.printStackTrace()
            wrapper.resume(Result2<PurchaseResponse>().apply {
                code = 10010
                message = "pay exception: ${e.message}"
            })
        }
    }

    fun notifyFulfillment(receiptId: String) {
        try {
            // Reports the receipt to the service as FULFILLED. Errors are printed and not
            // returned.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the first candidate whose symbol, removed from the normalized price, leaves a
     * parsable number. For marketplace "US" and price "$1.99", normalizing gives "$199" and
     * removing "$" leaves "199", so USD with "$" is returned. Returns null for a blank price or
     * when no candidate parses.
     */
    fun getCurrencyInfo(marketplace: String, price: String): CurrencyInfo? {
        if (price.isBlank()) {
            return null
        }

        val handledPrice = normalizePrice(price)

        var findCurrencyInfo: CurrencyInfo? = null

        for(currencyInfo in getCurrencyInfos(marketplace)) {
            try {
                // The parse is only a test and its value is discarded. A NumberFormatException
                // just moves on to the next candidate.
                handledPrice.replace(currencyInfo.currencySymbol, "").toDouble()
                findCurrencyInfo = currencyInfo
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        LogUtils.d("$tag, getCurrencyInfo: marketplace: $marketplace, price: $price, findCurrencyInfo => $findCurrencyInfo")
        return findCurrencyInfo
    }

    /**
     * Pairs a currency code with one symbol form that a price string may use.
     */
    class CurrencyInfo(
        val currencyCode: String,
        val currencySymbol: String
    ) {
        override fun toString(): String {
            return "CurrencyInfo(currencyCode='$currencyCode', currencySymbol='$currencySymbol')"
        }
    }

    companion object {

        /**
         * Created on the first getInstance call. Later calls return the same object and ignore
         * their context.
         */
        private var instance: AmazonIapHelper? = null

        @JvmStatic
        fun getInstance(context: Context): AmazonIapHelper {
            if (instance == null) {
                instance = AmazonIapHelper(context)
            }
            return instance!!
        }
    }

}
