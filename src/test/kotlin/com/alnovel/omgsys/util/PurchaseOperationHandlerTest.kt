/*
 * Runs PurchaseOperationHandler under Robolectric against the stub BillingClient. The listener
 * appends every callback to the lists below, and each test asserts on what arrived. One test
 * follows a connection, SKU details and a purchase that ends unpaid. The other checks that only
 * SKUs in the recorded purchase history count as purchased.
 */
package com.alnovel.omgsys.util

import android.app.Activity
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.model.CategoryItem
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseOperationHandlerTest : AppTest() {

    private val connected = ArrayList<Boolean>()
    private val bought = ArrayList<Purchase>()
    private val updates = ArrayList<Int>()
    /**
     * Null until skuDetailRecieved runs, so details!! fails if the handler never passed the reply
     * on.
     */
    private var details: List<SkuDetails>? = null

    private val listener = object : PurchaseOperationHandler.ConnectionInterface {
        override fun connectionChange(isConnected: Boolean) { connected.add(isConnected) }
        override fun purchasedSuccess(purchase: Purchase) { bought.add(purchase) }
        override fun onPurchaseUpdated(responseCode: Int, purchases: List<Purchase>?) { updates.add(responseCode) }
        override fun skuDetailRecieved(responseCode: Int, skuDetailsList: List<SkuDetails>?) { details = skuDetailsList }
    }

    /**
     * Recorded purchases sit in a static list in BillingClient that outlives each test. Without
     * this, a SKU recorded in one test would look purchased in the next.
     */
    @After
    fun forgetPurchases() = BillingClient.clearPurchasesForTest()

    @Test
    fun connectsListsSkusAndAPurchaseEndsUnpaid() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = PurchaseOperationHandler(activity, listener)
        assertEquals(listOf(true), connected)

        handler.getSkuItemDetails(listOf("book_one", "book_two"))
        assertEquals(listOf("book_one", "book_two"), details!!.map { it.sku })

        handler.startPurchase("book_one")
        // The stub calls back with USER_CANCELED, which is 1, from launchBillingFlow before it
        // returns, so exactly one update is here already.
        assertEquals(1, updates.size)
        assertNotEquals(BillingClient.BillingResponse.OK, updates[0])
        assertTrue(bought.isEmpty())
    }

    @Test
    fun historyMarksOnlyTheRecordedSkuPurchased() {
        val one = CategoryItem("1", "One", 0, "book_one", true, "one.pdf")
        val two = CategoryItem("2", "Two", 0, "book_two", true, "two.pdf")
        val handler = PurchaseOperationHandler(Robolectric.buildActivity(Activity::class.java).setup().get(), listener)
        handler.getPurchasedDetails(app)
        assertFalse(one.isPurchased(app) || two.isPurchased(app))

        BillingClient.recordPurchaseForTest("book_one")
        handler.getPurchasedDetails(app)
        assertTrue(one.isPurchased(app))
        assertFalse(two.isPurchased(app))
        assertFalse(DataManager.instance.isAnyItemPurchased(app))
    }
}
