/*
 * Drives each pay channel against its store object, first with the store's paid flag off and then
 * on. It checks product lookup, order queries, the list of purchases still to be consumed, and
 * their consumption or, for subscriptions, acknowledgement and upgrade. Store objects keep their
 * products, purchases and paid flag across calls, so each test registers its products first and
 * tearDown resets all three stores. Channel calls are suspending and some answers are queued on
 * the main looper, so every call goes through await, which keeps idling that looper until the call
 * completes.
 */
package com.wellevex.nosdk.channel

import android.app.Activity
import android.os.Looper
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.channel.pay.contact.PayMode
import com.wellevex.nosdk.channel.pay.contact.PayOrder
import com.wellevex.nosdk.channel.pay.contact.PayRequest
import com.wellevex.nosdk.channel.pay.impl.AmazonIapPayChannel
import com.wellevex.nosdk.channel.pay.impl.GoogleBillingPayChannel
import com.wellevex.nosdk.channel.pay.impl.GooglePayChannel
import com.wellevex.nosdk.channel.pay.impl.SamsungIapChannel
import com.wellevex.stubs.billing.AmazonAppstore
import com.wellevex.stubs.billing.GalaxyStore
import com.wellevex.stubs.billing.PlayStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The pay channels against the stand-in stores: products, a purchase left unpaid and a paid one, the
 * unconsumed purchases, and consuming (Google one-time, Amazon, Samsung) or a subscription and its upgrade.
 */
@RunWith(RobolectricTestRunner::class)
class PayChannelsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Robolectric does not start content providers on its own, so the common tool provider is
        // set up explicitly before any channel is built.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // The store objects keep products, purchases and the paid flag between tests, and
        // resetting all three keeps one test's state out of the next.
        PlayStore.reset()
        AmazonAppstore.reset()
        GalaxyStore.reset()
    }

    @Test
    fun googleOneTimePurchaseIsPaidListedAndConsumedAndAnUnpaidOneFails() {
        PlayStore.addInApp("coins_100", "100 coins", 990_000, "USD")
        val channel = GoogleBillingPayChannel(activity)

        // The unknown sku is dropped rather than failing the call: only coins_100 comes back, with
        // its price exactly as registered.
        val products = await { channel.queryProducts(listOf("coins_100", "unknown")) }
        assertTrue(products.success)
        assertEquals(listOf("coins_100"), products.data!!.map { it.getSku() })
        assertEquals(990_000L, products.data!![0].getPrice())

        // With the paid flag still off the order query fails, and all three one-time channels
        // answer this case with code 10009.
        val unpaid = await { channel.queryOrder(request("coins_100", "order-1")) }
        assertFalse(unpaid.success)
        assertEquals(10009, unpaid.code)

        // From here the store's purchases are paid, and the paid query uses a fresh order id.
        PlayStore.paid = true
        val paid = await { channel.queryOrder(request("coins_100", "order-2")) }
        assertTrue(paid.message, paid.success)
        val purchase = paid.data!!
        assertEquals("coins_100", purchase.channelProductId)
        assertEquals(990_000L, purchase.price)
        assertTrue(purchase.purchaseToken.isNotEmpty())
        // channelOrderInfo is a JSON string that carries the store's currency.
        assertEquals("USD", JSONObject(purchase.channelOrderInfo).getString("currency"))

        val unconsumed = await { channel.fetchPurchases() }
        assertTrue(unconsumed.success)
        // The paid purchase is still unconsumed, and it comes back tagged with the request's
        // serial as sdkOrderId and with the request's account id.
        assertEquals(listOf(purchase.purchaseToken), unconsumed.data!!.map { it.purchaseToken })
        assertEquals("order-2", unconsumed.data!![0].sdkOrderId)
        assertEquals("account-1", unconsumed.data!![0].sdkAccountId)

        assertTrue(await { channel.submitPurchase(purchase) }.success)
        // Once the purchase is consumed nothing is left, and an empty list is reported as a failed
        // result rather than as a successful empty one.
        assertFalse(await { channel.fetchPurchases() }.success)
    }

    @Test
    fun googleSubscriptionIsBoughtAcknowledgedAndUpgraded() {
        PlayStore.addSubscription("vip_month", "VIP month", "monthly", 4_990_000, "USD", "P1M")
        PlayStore.addSubscription("vip_year", "VIP year", "yearly", 49_990_000, "USD", "P1Y")
        PlayStore.paid = true
        // Subscriptions go through GooglePayChannel.createOrder with a PayOrder, not through the
        // billing channel's queryOrder.
        val channel = GooglePayChannel(activity)

        val month = await { channel.createOrder(order(PayMode.PAY, "vip_month", "order-10", "")) }
        assertTrue(month.message, month.success)
        assertEquals(4_990_000L, month.data!!.price)
        // The store is read directly here, outside await, so queued main-thread work is run first
        // before checking that the purchase was acknowledged.
        idle()
        val owned = PlayStore.purchases("subs")
        assertEquals(1, owned.size)
        assertTrue(JSONObject(owned[0]).getBoolean("acknowledged"))

        // LEVEL_UP passes the monthly purchase's token, which order puts in PayOrder.remark.
        // Afterwards the store holds only vip_year, so the monthly subscription was replaced
        // rather than kept beside it.
        val year = await { channel.createOrder(order(PayMode.LEVEL_UP, "vip_year", "order-11", month.data!!.purchaseToken)) }
        assertTrue(year.message, year.success)
        val now = PlayStore.purchases("subs").map { JSONObject(it).getJSONArray("productIds").getString(0) }
        assertEquals(listOf("vip_year"), now)
    }

    @Test
    fun googleSubscriptionLeftUnpaidFailsAndAnOwnedOneIsNotSoldAgain() {
        PlayStore.addSubscription("vip_month", "VIP month", "monthly", 4_990_000, "USD", "P1M")
        val channel = GooglePayChannel(activity)
        val unpaid = await { channel.createOrder(order(PayMode.PAY, "vip_month", "order-20", "")) }
        assertFalse(unpaid.success)
        // An unpaid subscription fails with -8, unlike the one-time channels' 10009.
        assertEquals(-8, unpaid.code)

        PlayStore.paid = true
        assertTrue(await { channel.createOrder(order(PayMode.PAY, "vip_month", "order-21", "")) }.success)
        val again = await {
            // The third order lists vip_month in productIds while that subscription is already
            // owned from order-21, and it is refused with -10. The second order, which had no
            // productIds, succeeded.
            channel.createOrder(order(PayMode.PAY, "vip_month", "order-22", "").apply { productIds = listOf("vip_month") })
        }
        assertFalse(again.success)
        assertEquals(-10, again.code)
    }

    @Test
    fun amazonPurchaseIsPaidListedAndFulfilledAndAnUnpaidOneFails() {
        AmazonAppstore.addConsumable("gems_10", "10 gems", "$0.99")
        val channel = AmazonIapPayChannel(activity)
        // Main-thread work queued since the channel was built is run before the first query.
        idle()

        val products = await { channel.queryProducts(listOf("gems_10")) }
        assertTrue(products.message, products.success)
        assertEquals("gems_10", products.data!![0].getSku())
        // The store's price string "$0.99" comes back as 990_000, the same scale as Google's
        // prices: 0.99 × 1,000,000.
        assertEquals(990_000L, products.data!![0].getPrice())

        val unpaid = await { channel.queryOrder(request("gems_10", "order-30")) }
        assertFalse(unpaid.success)
        assertEquals(10009, unpaid.code)

        AmazonAppstore.paid = true
        val paid = await { channel.queryOrder(request("gems_10", "order-31")) }
        assertTrue(paid.message, paid.success)
        val receiptId = paid.data!!.purchaseToken
        // The order info of an Amazon purchase names the store's user id.
        assertEquals(AmazonAppstore.userId, JSONObject(paid.data!!.channelOrderInfo).getString("userId"))

        val unfulfilled = await { channel.fetchPurchases() }
        assertEquals(listOf(receiptId), unfulfilled.data!!.map { it.purchaseToken })
        assertTrue(await { channel.submitPurchase(paid.data!!) }.success)
        // submitPurchase fulfils the receipt, which leaves the store with no unfulfilled ones.
        assertTrue(AmazonAppstore.unfulfilled().isEmpty())
    }

    @Test
    fun samsungPurchaseIsPaidListedAndConsumedAndAnUnpaidOneFails() {
        GalaxyStore.addConsumable("stars_5", "5 stars", 1.99, "EUR")
        val channel = SamsungIapChannel(activity)

        val products = await { channel.queryProducts(listOf("stars_5")) }
        assertTrue(products.success)
        // Samsung's price is registered as a double, and 1.99 becomes 1_990_000, that is 1.99 ×
        // 1,000,000.
        assertEquals(1_990_000L, products.data!![0].getPrice())

        val unpaid = await { channel.queryOrder(request("stars_5", "order-40")) }
        assertFalse(unpaid.success)
        assertEquals(10009, unpaid.code)

        GalaxyStore.paid = true
        val paid = await { channel.queryOrder(request("stars_5", "order-41")) }
        assertTrue(paid.message, paid.success)
        // Buying the same consumable again while the first purchase is unconsumed gives code
        // 10023.
        val again = await { channel.queryOrder(request("stars_5", "order-42")) }
        assertEquals(10023, again.code)

        val owned = await { channel.fetchPurchases() }
        // The owned purchase carries the serial of the paid request, order-41, not that of the
        // refused order-42.
        assertEquals("order-41", owned.data!![0].sdkOrderId)
        assertTrue(await { channel.submitPurchase(paid.data!!) }.success)
        assertTrue(GalaxyStore.owned("item").isEmpty())
    }

    /**
     * These are the request fields the channels read: setSn becomes the purchase's sdkOrderId, and
     * the account id reappears as sdkAccountId.
     */
    private fun request(productId: String, orderId: String) = PayRequest().apply {
        setAccountId("account-1")
        setProductId(productId)
        setSn(orderId)
    }

    /**
     * productId is always "vip". The store's product id travels in channelOrderId, and the token
     * of a subscription being upgraded travels in remark, which is empty for a plain purchase.
     */
    private fun order(mode: PayMode, productId: String, orderId: String, oldToken: String) = PayOrder().apply {
        payType = mode
        accountId = "account-1"
        this.orderId = orderId
        this.productId = "vip"
        channelOrderId = productId
        remark = oldToken
    }

    /**
     * Runs every task currently queued on the main looper, which Robolectric does not run until
     * asked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs a suspending channel call, letting the main thread's answers through until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(block: suspend () -> Result2<T>): Result2<T> {
        // Dispatchers.Unconfined starts the block on the test thread at once. After its first
        // suspension, the block resumes on whichever thread resumes it, including the main-looper
        // tasks run by idle.
        val call = GlobalScope.async(Dispatchers.Unconfined) { block() }
        val end = System.currentTimeMillis() + 10_000
        // Polls every 2 ms and idles the looper each time. After 10 seconds without completion,
        // check throws IllegalStateException with "no answer".
        while (!call.isCompleted) {
            check(System.currentTimeMillis() < end) { "no answer" }
            idle()
            Thread.sleep(2)
        }
        // getCompleted returns the result, or rethrows the exception the block ended with.
        return call.getCompleted()
    }
}
