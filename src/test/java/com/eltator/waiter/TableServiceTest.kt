/*
 * Drives the app under Robolectric against the stub server: floor lists and their periodic
 * refresh, the cashier's takeaway path, menu navigation and barcodes, cart charges and limits,
 * withdrawing, releasing and checkout requests, plus plain checks of barcode lookup, releasability
 * and request ids. UI steps sign in through the login screen, while the companion's lazily
 * logged-in Api places, moves and inspects orders and tables over HTTP. Tests that depend on a
 * table's state first cancel whatever is open on it, and most leave it free again afterwards. The
 * server must be running before the first HTTP call, so it is started in @BeforeClass.
 */
package com.eltator.waiter

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class TableServiceTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    @Test
    fun waiterSeesTheChosenFloorsTablesAndTheyRefreshOnTheirOwn() {
        // Table 4 must start free, so that "Occupied" below can only come from the order placed in
        // this test.
        clear(4)
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Table 1")
        compose.onNodeWithText("Table 3").assertExists()
        compose.onNodeWithText("Reserved").assertExists()
        // The first floor shown leaves out Table 4, and the takeaway entry is never listed for a
        // waiter.
        assertTrue(compose.onAllNodesWithText("Table 4").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Takeaway (Back office only)").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Rooftop").performClick()
        compose.waitForText("Table 4")
        compose.onNodeWithText("Out Of Service").assertExists()
        // An order placed elsewhere shows on the open screen through the periodic refresh.
        val order = placeOrder(4, status = "InProgress")
        // This waits 30 s, longer than waitForText's 20 s, so the refresh has a full interval to
        // pick up an order that no tap on this screen created.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Occupied").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("2 items").assertExists()
        compose.onNodeWithText("$ 8").assertExists()
        // The order is cancelled so that later tests find Table 4 free again.
        cancel(order)
    }

    @Test
    fun cashierOpensTableServiceAndPrintsTheTakeawayKitchenReceipt() {
        compose.signIn("Cho Cashier", "3333")
        compose.waitForText("Service")
        compose.onNodeWithText("Service").performClick()
        compose.waitForText("Open management")
        compose.onNodeWithText("Takeaway (Back office only)").performClick()
        compose.waitForText("Bar")
        compose.onNodeWithText("Bar").performClick()
        compose.waitForText("Lime Soda")
        compose.onNodeWithText("Lime Soda").performClick()
        // One Lime Soda gives a cart of 1 line totalling 2; the cart test relies on this price.
        compose.onNodeWithText("Cart (1) 2").performClick()
        compose.onNodeWithText("Confirm order").performClick()
        compose.waitForText("Print kitchen order")
        // The newest active takeaway order is taken, since earlier runs may have left others.
        val order = activeOrders().last { it.get("isTakeaway").asBoolean }
        // A missing tableId and a JSON null both count as no table.
        assertNull(order["tableId"]?.takeUnless { it.isJsonNull })
        assertEquals("Lime Soda", order.getAsJsonArray("orderItems")[0].asJsonObject["menuItemName"].asString)
        compose.onNodeWithText("Close").performClick()
        compose.waitForText("Open management")
        // Open management toggles back here, so the cashier leaves the screen in the state it
        // started from.
        compose.onNodeWithText("Open management").performClick()
        compose.waitForText("Service")
        cancel(order["id"].asInt)
    }

    @Test
    fun menuGoesFromCountersToCategoriesToItemsAndBarcodesAddTheirItem() {
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Table 1")
        compose.onNodeWithText("Table 1").performClick()
        compose.waitForText("Choose a counter")
        compose.onNodeWithText("Kitchen").performClick()
        compose.waitForText("Mohinga")
        compose.onNodeWithText("Fried Rice").assertExists()
        assertTrue(compose.onAllNodesWithText("Tea Leaf Salad").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Drinks").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Mains").performClick()
        // Mohinga stays while Fried Rice goes, although "noodle" is not in Mohinga's name, so the
        // search matches more than the item name.
        compose.onNode(hasSetTextAction()).performTextInput("noodle")
        compose.waitUntil { compose.onAllNodesWithText("Fried Rice").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Mohinga").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The barcode is padded with spaces, and the IME action submits it; a single item
        // totalling 5 shows it was added.
        compose.onNode(hasSetTextAction()).performTextInput(" 8850004 ")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForText("Cart (1) 5")
        // Back leaves the counter first, then the table.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Choose a counter")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Rooftop shows again only once the floor list is back.
        compose.waitForText("Rooftop")
    }

    @Test
    fun cartChecksTheChargesTotalsAndSendsTheOrderForTheTable() {
        clear(2)
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Table 2")
        compose.onNodeWithText("Table 2").performClick()
        compose.waitForText("Bar")
        compose.onNodeWithText("Bar").performClick()
        compose.waitForText("Iced Coffee")
        compose.onNodeWithText("Iced Coffee").performClick()
        compose.onNodeWithText("Iced Coffee").performClick()
        compose.onNodeWithText("Lime Soda").performClick()
        // Two Iced Coffee and one Lime Soda total 9; Lime Soda costs 2, so each Iced Coffee costs
        // 3.5.
        compose.onNodeWithText("Cart (3) 9").performClick()
        compose.onNodeWithText("2 × Iced Coffee").assertExists()
        // The delete button of the second line, Lime Soda.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("1 × Lime Soda")))[1].performClick()
        compose.waitForText("Cart (2) 7")
        // Subtotal 7; 20 % off gives 5.6, plus 4.4 increase is 10, plus the shop's 5 % tax is 10.50.
        field("Disc%", "20")
        field("Inc", "4.4")
        compose.waitForText("MMK 10.50")
        // The 7.00 subtotal still shows beside the charged total.
        compose.onNodeWithText("MMK 7.00").assertExists()
        // A discount above 100 % disables confirming.
        field("Disc%", "101")
        compose.onNodeWithText("Confirm order").assertIsNotEnabled()
        field("Disc%", "20")
        // A negative service charge also disables confirming, and resetting it to 0 enables it
        // again.
        field("SVC", "-1")
        compose.onNodeWithText("Confirm order").assertIsNotEnabled()
        field("SVC", "0")
        compose.onNodeWithText("Note").performTextInput("no ice")
        compose.onNodeWithText("Confirm order").assertIsEnabled().performClick()
        compose.waitForText("Occupied")
        compose.onNodeWithText("2 items").assertExists()
        // single() fails if more than one order is open on Table 2, which clear(2) at the start
        // prevents.
        val order = activeOrders().single { it.get("tableId")?.takeIf { id -> !id.isJsonNull }?.asInt == 2 }
        assertEquals("no ice", order["notes"].asString)
        // The stored total matches the 10.50 shown on screen, within 0.001 for floating point.
        assertEquals(10.50, order["totalAmount"].asDouble, 0.001)
        // The two Iced Coffee are sent as one line of quantity 2.
        assertEquals(listOf(2), order.getAsJsonArray("orderItems").map { it.asJsonObject["quantity"].asInt })
        cancel(order["id"].asInt)
    }

    @Test
    fun orderPreviewWithdrawsTheOrderAndFreesTheTable() {
        clear(4)
        val order = placeOrder(4, status = "InProgress")
        openTable("Table 4")
        compose.onNodeWithText("Order #$order").performClick()
        compose.onNodeWithText("Withdraw this order?").assertExists()
        // "Withdraw" matches more than one node; the last match is taken.
        compose.onAllNodesWithText("Withdraw").onLast().performClick()
        compose.waitForText("Out Of Service")
        // The server status is polled, because the screen can change before the cancellation is
        // stored.
        compose.waitUntil { get("api/orders/$order").asJsonObject["status"].asString == "Cancelled" }
        assertTrue(get("api/notifications").asJsonArray.any { it.asJsonObject["orderId"]?.asInt == order && it.asJsonObject["type"].asString == "Cancelled" })
        // The withdrawn order's table is Available again.
        assertEquals("Available", tables().single { it["id"].asInt == 4 }["status"].asString)
    }

    @Test
    fun paidTableIsReleased() {
        clear(2)
        val order = placeOrder(2, status = "InProgress")
        // Checkout with a 5 % tax rate pays the order without completing it, so the table still
        // shows it.
        call("api/orders/$order/checkout", "POST", mapOf("taxRate" to 5))
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Table 2")
        compose.onNodeWithText("Table 2").performClick()
        compose.waitForText("Release")
        compose.onNodeWithText("Release").performClick()
        compose.onNodeWithText("This table is paid. Release it for new guests?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        compose.waitForText("Rooftop")
        // Releasing completes the paid order and frees its table.
        assertEquals("Completed", get("api/orders/$order").asJsonObject["status"].asString)
        assertEquals("Available", tables().single { it["id"].asInt == 2 }["status"].asString)
    }

    @Test
    fun waiterRequestsCheckoutAndSeesTheBanner() {
        clear(4)
        // Only an order in Served state is used here, and it ends CheckoutRequested rather than
        // paid.
        val order = placeOrder(4, status = "Served")
        openTable("Table 4")
        compose.onNodeWithText("Checkout").performClick()
        compose.onNodeWithText("Send request").performClick()
        compose.waitForText("Checkout requested")
        compose.onNodeWithText("The cashier will complete the checkout.").assertExists()
        assertEquals("CheckoutRequested", get("api/orders/$order").asJsonObject["status"].asString)
        cancel(order)
    }

    @Test
    fun barcodeLookupMatchesTheTrimmedCodeOfTheFirstItem() {
        val menu = listOf(MenuItem(1, barcode = ""), MenuItem(2, barcode = "abc12"), MenuItem(3, barcode = "ABC12"), MenuItem(4, barcode = " 77"))
        // Only the input is trimmed, and the comparison ignores case; items 2 and 3 both match,
        // and the earlier one, 2, wins.
        assertEquals(2, findMenuItemByBarcode(menu, "  ABC12 ")?.id)
        // A blank code finds nothing, even though item 1's barcode is empty.
        assertNull(findMenuItemByBarcode(menu, "  "))
        // The stored " 77" is not trimmed, so "77" does not match it.
        assertNull(findMenuItemByBarcode(menu, "77"))
        // A prefix of a barcode does not match.
        assertNull(findMenuItemByBarcode(menu, "abc1"))
    }

    @Test
    fun onlyATableWhoseOrdersAreAllPaidAndStillOpenIsReleasable() {
        val paid = Order(paidAt = "2026-01-01T10:00:00Z", status = "Served")
        // A table with no orders is not releasable.
        assertFalse(canReleasePaidTable(emptyList()))
        // Status is compared without regard to case: Served, INPROGRESS and ready all count as
        // still open.
        assertTrue(canReleasePaidTable(listOf(paid, paid.copy(status = "INPROGRESS"), paid.copy(status = "ready"))))
        // One order with a blank paidAt makes the whole table unpaid.
        assertFalse(canReleasePaidTable(listOf(paid, paid.copy(paidAt = " "))))
        // A paid order awaiting checkout blocks the release.
        assertFalse(canReleasePaidTable(listOf(paid.copy(status = "CheckoutRequested"))))
    }

    @Test
    fun aRepeatedOrderReusesItsRequestIdUntilConfirmed() {
        val tracker = SubmissionTracker()
        val first = tracker.requestId("order A")
        // The same order text gives the same id again, so a retried submission can be recognised
        // as a repeat.
        assertEquals(first, tracker.requestId("order A"))
        assertNotEquals(first, tracker.requestId("order B"))
        tracker.confirm("order A")
        // After confirm, the same text starts a new request with a new id.
        assertNotEquals(first, tracker.requestId("order A"))
    }

    private fun openTable(name: String) {
        compose.signIn("Win Waiter", "4444")
        compose.waitForText("Rooftop")
        compose.onNodeWithText("Rooftop").performClick()
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("Choose a counter")
    }

    private fun field(label: String, value: String) {
        // The field is looked up again for each action, because clearing recomposes it.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    companion object {
        /**
         * Created on first use, after server() has run; it signs in as user 1 of demo_shop with
         * PIN 1111 against the URL in the waiter.cloudUrl property.
         */
        private val http by lazy { Api(System.getProperty("waiter.cloudUrl")).apply { runBlocking { login("demo_shop", 1, "1111") } } }

        /**
         * Blocks the test thread until the HTTP call returns its body.
         */
        fun call(path: String, method: String = "GET", body: Any? = null) = runBlocking { http.call(path, "demo_shop", method, body) }

        fun get(path: String) = JsonParser.parseString(call(path))

        fun activeOrders(): List<JsonObject> = get("api/orders/active").asJsonArray.map { it.asJsonObject }

        fun tables(): List<JsonObject> = get("api/tables").asJsonArray.map { it.asJsonObject }

        /** Places an order of two Mohinga on the table over HTTP and moves it to the status; returns its id. */
        fun placeOrder(table: Int, status: String): Int = runBlocking {
            val order = http.create("demo_shop", table, false, 4, listOf(CartLine(MenuItem(3), 2)), "")
            // The status is set in a second call, after the order is created.
            http.call("api/orders/${order.id}/status", "demo_shop", "PUT", mapOf("status" to status))
            order.id
        }

        fun cancel(order: Int) { call("api/orders/$order/status", "PUT", mapOf("status" to "Cancelled")) }

        /** Cancels whatever another test left open on the table. */
        fun clear(table: Int) = activeOrders().filter { it["tableId"]?.takeIf { id -> !id.isJsonNull }?.asInt == table }.forEach { cancel(it["id"].asInt) }

        @BeforeClass @JvmStatic
        fun server() = Start.startServer()
    }
}
