/*
 * Turns the callback-based SdkApiRequests calls into suspend functions that each return a
 * Result2<JSONObject>. Every companion function suspends with suspendCoroutine and hands
 * SdkApiRequests a new ResponseCallback wrapping that continuation. The callback resumes the
 * caller with a Result2 built from whichever of its two methods is invoked. A failed request does
 * not throw, so callers must check success and read code and message themselves. The caller stays
 * suspended until SdkApiRequests invokes one of the callback methods.
 */
package com.wellevex.nosdk.net

import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.data.database.table.OrderEntity2
import com.wellevex.nosdk.utils.SafeContinuation2
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

class SuspendNetApi {

    /**
     * Bridges one SdkApiRequests.ResultCallback to one suspended caller, so a new instance is
     * created per request and is never shared.
     */
    class ResponseCallback(callerContinuation: Continuation<Result2<JSONObject>>) : SdkApiRequests.ResultCallback {

        private val continuation: SafeContinuation2<Result2<JSONObject>>

        init {
            // The caller's continuation is resumed only through this SafeContinuation2 wrapper,
            // never directly.
            continuation = SafeContinuation2(callerContinuation)
        }

        /**
         * On success only success and data are set, and data may be null because responseJson is
         * nullable; code and message keep whatever defaults Result2 gives them.
         */
        override fun onSuccess2(responseJson: JSONObject?) {
            val result = Result2<JSONObject>()
            result.success = true
            result.data = responseJson
            continuation.resume(result)
        }

        /**
         * On failure the server code and message are copied, and data is left unset, so readers of
         * a failed result must not rely on it.
         */
        override fun onFailure(code: Int, message: String?) {
            val result = Result2<JSONObject>()
            result.success = false
            result.code = code
            result.message = message
            continuation.resume(result)
        }
    }

    companion object {

        /**
         * Passes the index, user and payment params unchanged to SdkApiRequests.createOrder; null
         * user or params are forwarded as-is rather than rejected here.
         */
        suspend fun requestWithPaymentParams(
            i: Int, user: User?,
            theCurrentUser: PaymentParams?
        ): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.createOrder(i, user, theCurrentUser, ResponseCallback(it))
            }
        }

        suspend fun getPinCode(token: String?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.getPinCode(token, ResponseCallback(it))
            }
        }

        suspend fun matchDeeplinkInfo(userAgent: String?): Result2<JSONObject> {
            return suspendCoroutine { SdkApiRequests.matchDeeplinkInfo(userAgent, ResponseCallback(it)) }
        }

        /**
         * Forwards to SdkApiRequests.verifyOrder with the order entity, user and extra string in
         * that order.
         */
        suspend fun requestTableEntry(
            aboutBlankTable: OrderEntity2?,
            response: User?,
            s: String?
        ): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.verifyOrder(
                    aboutBlankTable,
                    response,
                    s,
                    ResponseCallback(it)
                )
            }
        }

        /**
         * Needs a non-null User because only its token is read here, then passes the token, the
         * int and the id array to SdkApiRequests.getSubProductList.
         */
        suspend fun requestWithIds(currentUser: User, i2: Int, uidList: IntArray?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.getSubProductList(
                    currentUser.token,
                    i2,
                    uidList,
                    ResponseCallback(it)
                )
            }
        }

        /**
         * Same shape as requestWithIds but forwards to SdkApiRequests.getProductList instead.
         */
        suspend fun requestWithIdList(
            currentUser: User,
            i: Int,
            accountIdList: IntArray?
        ): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.getProductList(
                    currentUser.token,
                    i,
                    accountIdList,
                    ResponseCallback(it)
                )
            }
        }

        /**
         * Forwards to SdkApiRequests.createSubOrder with the same argument order as
         * requestWithPaymentParams.
         */
        suspend fun requestWithIndexAndParams(
            i: Int,
            currentUser: User?,
            theCurrentDatePaymentParamsList: PaymentParams?
        ): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.createSubOrder(
                    i,
                    currentUser,
                    theCurrentDatePaymentParamsList,
                    ResponseCallback(it)
                )
            }
        }

        suspend fun getDeeplinkInfo(linkId: String?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.getDeeplinkInfo(linkId, ResponseCallback(it))
            }
        }

        /**
         * Sends the user's token and both ints, in the given order, to
         * SdkApiRequests.getLastOrder.
         */
        suspend fun requestWithIntPair(currentUser: User, i: Int, i1: Int): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.getLastOrder(
                    currentUser.token,
                    i,
                    i1,
                    ResponseCallback(it)
                )
            }
        }

        suspend fun transferLogin(age: AgeGateItem?, guestUid: String?, transferCode: String?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.transferLogin(
                    age,
                    guestUid,
                    transferCode,
                    ResponseCallback(it)
                )
            }
        }

        suspend fun getAwsUploadPreSign(token: String?, filePattern: String?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.getAwsUploadPreSign(
                    token,
                    filePattern,
                    ResponseCallback(it)
                )
            }
        }

        /**
         * Forwards the user and access token to SdkApiRequests.checkWebPay.
         */
        suspend fun requestUserString(user: User?, accessToken: String?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.checkWebPay(user, accessToken, ResponseCallback(it))
            }
        }

        /**
         * Forwards to SdkApiRequests.verifySubOrder, which, unlike verifyOrder, takes no extra
         * string.
         */
        suspend fun requestTableForUser(tableEntry: OrderEntity2?, user: User?): Result2<JSONObject> {
            return suspendCoroutine {
                SdkApiRequests.verifySubOrder(tableEntry, user, ResponseCallback(it))
            }
        }
    }
}
