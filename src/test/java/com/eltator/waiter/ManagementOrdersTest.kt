/*
 * Tests the cashier's Orders screen against a server started once per class. Orders are placed and
 * changed through the REST API with OkHttp, then the tests sign in as the cashier and find an
 * order by its unique note. From there they drive the list filters, details, item, table, status,
 * expense, cancel and checkout flows. After each UI action the test polls the stored order until
 * the expected state appears. The companion's call helper sends the shop header and a token from
 * class setup, and order builds the request body from a note, an optional table and an item list.
 */
package com.eltator.waiter

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class ManagementOrdersTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    /** Signs in as the cashier (who sees only Orders) and searches the day's orders for the note. */
    private fun openOrders(search: String) {
        compose.signIn("Cho Cashier", "3333")
        // The search field's label must be present before typing into it.
        compose.waitForText("Search orders")
        compose.onNodeWithText("Search orders").performTextInput(search)
    }

    /**
     * Cards show the note after Notes:, so a substring match on that label finds the order's card.
     */
    private fun waitForCard(note: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText("Notes: $note", substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openDetails(note: String) {
        waitForCard(note)
        // Details stays disabled while the list reloads after a change.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Details") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Details").performScrollTo().performClick()
        // Order items text shows the details sheet is open.
        compose.waitForText("Order items")
    }

    /** Signs in, finds the order by its note and opens its checkout sheet. */
    private fun openCheckout(note: String) {
        openOrders(note)
        openDetails(note)
        compose.onNodeWithText("Checkout").performClick()
    }

    /** Waits until the stored order passes the check. */
    private fun waitForOrder(id: String, check: (JsonObject) -> Boolean) = compose.waitUntil(10_000) { check(call("GET", "api/orders/$id").asJsonObject) }

    @Test
    fun dayListSearchesFiltersAndShowsCancelledOnlyUnderItsFilter() {
        order("o9list open")
        val cancelled = order("o9list gone")
        // DELETE cancels the order rather than erasing it, as it still shows under the Cancelled
        // filter below.
        call("DELETE", "api/orders/${cancelled.text("id")}")
        openOrders("o9list")
        waitForCard("o9list open")
        // The default list hides the cancelled order; under Cancelled, the open one is hidden
        // instead.
        compose.onAllNodesWithText("Notes: o9list gone", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Cancelled").performClick()
        waitForCard("o9list gone")
        compose.onAllNodesWithText("Notes: o9list open", substring = true).assertCountEquals(0)
    }

    @Test
    fun detailsShowItemsAmountsAndTotal() {
        // Two of item 1 and one of item 4.
        order("o9detail", items = listOf(1 to 2, 4 to 1))
        openOrders("o9detail")
        openDetails("o9detail")
        compose.onNodeWithText("Iced Coffee").assertExists()
        compose.onNodeWithText("7.00").assertExists()
        compose.onNodeWithText("Fried Rice").assertExists()
        // 12.00 and 5 % tax.
        compose.onNodeWithText("12.60").assertExists()
    }

    @Test
    fun itemsAreAddedEditedAndRemoved() {
        val id = order("o9items").text("id")
        openOrders("o9items")
        openDetails("o9items")
        compose.onNodeWithText("Add item").performClick()
        compose.waitForText("Unassigned")
        compose.onNodeWithText("Unassigned").performClick()
        compose.waitForText("Mohinga")
        compose.onAllNodesWithText("Mohinga").onLast().performClick()
        compose.onNodeWithText("Save").performClick()
        // The added line must be confirmed on the server before details are reopened for the next
        // step.
        waitForOrder(id) { order -> lines(order).any { it.text("menuItemName") == "Mohinga" } }

        openDetails("o9items")
        // onLast targets the last line's Edit, expected to be the Mohinga added above.
        compose.onAllNodesWithText("Edit").onLast().performClick()
        compose.waitForText("Instructions")
        compose.onNodeWithText("Quantity").performTextReplacement("3")
        compose.onNodeWithText("Instructions").performTextInput("no chili")
        compose.onNodeWithText("Save").performClick()
        waitForOrder(id) { order -> lines(order).any { it.text("menuItemName") == "Mohinga" && it.text("quantity") == "3" && it.text("specialInstructions") == "no chili" } }

        openDetails("o9items")
        compose.onAllNodesWithText("Remove").onLast().performClick()
        compose.waitForText("Remove Mohinga?")
        compose.onNodeWithText("Confirm").performClick()
        waitForOrder(id) { order -> lines(order).none { it.text("menuItemName") == "Mohinga" } }
    }

    @Test
    fun orderMovesToAnotherTableAndChangesStatus() {
        val id = order("o9move").text("id")
        openOrders("o9move")
        openDetails("o9move")
        compose.onNodeWithText("Move table").performClick()
        compose.waitForText("Unassigned")
        compose.onNodeWithText("Unassigned").performClick()
        compose.waitForText("Table 4")
        compose.onAllNodesWithText("Table 4").onLast().performClick()
        compose.onNodeWithText("Save").performClick()
        // Moving to table 4 must also clear the takeaway flag on the stored order.
        waitForOrder(id) { it.text("tableNumber") == "4" && it.text("isTakeaway") == "false" }

        openDetails("o9move")
        compose.onNodeWithText("Update status").performClick()
        compose.waitForText("Pending")
        compose.onAllNodesWithText("Pending").onLast().performClick()
        compose.onAllNodesWithText("Served").onLast().performClick()
        compose.onNodeWithText("Save").performClick()
        waitForOrder(id) { it.text("status") == "Served" }
        // Deleting frees table 4, whose active order count other tests expect to reach 0.
        call("DELETE", "api/orders/$id")
    }

    @Test
    fun orderExpenseIsAddedAndRemoved() {
        val id = order("o9expense").text("id")
        openOrders("o9expense")
        openDetails("o9expense")
        compose.onNodeWithText("Add expense").performClick()
        compose.waitForText("Description")
        compose.onNodeWithText("Description").performTextInput("Corkage")
        compose.onNodeWithText("Amount").performTextInput("3")
        compose.onNodeWithText("Save").performClick()
        // One of item 1 at 3.50 plus the 3.00 expense is 6.50, and 5 % tax makes 6.825, stored as
        // 6.83.
        waitForOrder(id) { it.getAsJsonArray("expenses").size() == 1 && it.text("totalAmount") == "6.83" }

        openDetails("o9expense")
        compose.onNodeWithText("Corkage").assertExists()
        compose.onNodeWithText("Remove expense").performClick()
        compose.waitForText("Remove Corkage?")
        compose.onNodeWithText("Confirm").performClick()
        waitForOrder(id) { it.getAsJsonArray("expenses").size() == 0 }
    }

    /** Cancel is offered for an open order only; cancelling it frees its table. */
    @Test
    fun openOrderIsCancelledAndFreesItsTable() {
        val id = order("o9cancel", table = 4).text("id")
        val done = order("o9done")
        // Checks out the second order with its current revision, so it is completed rather than
        // open.
        call("POST", "api/orders/${done.text("id")}/checkout", JsonObject().apply { addProperty("expectedRevision", done.text("revision")) })
        openOrders("o9done")
        waitForCard("o9done")
        // The completed order's card offers no Cancel.
        compose.onAllNodesWithText("Cancel").assertCountEquals(0)
        // Replacing the search text switches the list to the open order.
        compose.onNodeWithText("o9done").performTextReplacement("o9cancel")
        waitForCard("o9cancel")
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.waitForText("Cancel order #$id?")
        compose.onNodeWithText("Confirm").performClick()
        waitForOrder(id) { it.text("status") == "Cancelled" }
        // After cancelling, table 4 has no active orders left.
        assertEquals("0", call("GET", "api/tables").asJsonArray.map { it.asJsonObject }.first { it.text("id") == "4" }.text("activeOrderCount"))
    }

    /**
     * The sheet's totals: items less discount, plus order expenses, table and service charges and the
     * delivery fee (takeaway only), then tax; the server stores the same total and completes the order.
     */
    @Test
    fun checkoutTotalsCompleteAndPrintTheReceipt() {
        val takeaway = order("o9checkout", items = listOf(1 to 2, 4 to 1))
        val id = takeaway.text("id")
        // This Box expense is the 3 in the sheet's sum below.
        call("POST", "api/orders/$id/expenses", JsonObject().apply { addProperty("description", "Box"); addProperty("amount", 3) })
        openCheckout("o9checkout")
        compose.waitForText("Delivery fee")
        compose.onNodeWithText("Table charge").performTextReplacement("2")
        compose.onNodeWithText("Service charge").performTextReplacement("1")
        compose.onNodeWithText("Delivery fee").performTextReplacement("4")
        compose.onNodeWithText("Discount %").performTextReplacement("10")
        // 12 - 10 % + 3 + 2 + 1 + 4 = 20.80, and 5 % tax.
        compose.waitForText("$ 21.84")
        compose.onNodeWithText("Complete & print").performClick()
        compose.waitForText("Print invoice")
        // The server stores the same total the sheet showed and marks the order Completed.
        waitForOrder(id) { it.text("status") == "Completed" && it.text("totalAmount") == "21.84" }
    }

    @Test
    fun cleanupOnlyClosesTheOrderWithoutABillAndFreesItsTable() {
        val id = order("o9cleanup", table = 5).text("id")
        openCheckout("o9cleanup")
        compose.onNodeWithText("Cleanup only").performClick()
        // Cleanup completes the order with no payment time, and table 5 is freed.
        waitForOrder(id) { it.text("status") == "Completed" && it.text("paidAt").isEmpty() }
        assertEquals("0", call("GET", "api/tables").asJsonArray.map { it.asJsonObject }.first { it.text("id") == "5" }.text("activeOrderCount"))
    }

    @Test
    fun dineInCheckoutHasNoDeliveryFeeAndStaleRevisionShowsTheServersMessage() {
        val id = order("o9stale", table = 4).text("id")
        openCheckout("o9stale")
        compose.waitForText("Grand total")
        // A dine-in order's sheet has no Delivery fee field.
        compose.onAllNodesWithText("Delivery fee").assertCountEquals(0)
        // A change made outside the open sheet leaves its revision stale, so Complete fails with
        // the server's message and the order stays Pending.
        call("POST", "api/orders/$id/expenses", JsonObject().apply { addProperty("description", "Other device"); addProperty("amount", 1) })
        compose.onNodeWithText("Complete").performClick()
        compose.waitForText("This order was changed on another device. Reload it and try again.")
        assertEquals("Pending", call("GET", "api/orders/$id").asJsonObject.text("status"))
        call("DELETE", "api/orders/$id")
    }

    /** An order awaiting checkout approval offers no changes and no checkout; a completed one offers its receipt. */
    @Test
    fun actionsFollowTheOrderStatus() {
        val asks = order("o9asks")
        // Sets the status straight to CheckoutRequested through the API.
        call("PUT", "api/orders/${asks.text("id")}/status", JsonObject().apply { addProperty("status", "CheckoutRequested") })
        val done = order("o9receipt")
        call("POST", "api/orders/${done.text("id")}/checkout", JsonObject().apply { addProperty("expectedRevision", done.text("revision")) })
        openOrders("o9asks")
        openDetails("o9asks")
        compose.onNodeWithText("Checkout is awaiting approval", substring = true).assertExists()
        compose.onAllNodesWithText("Checkout").assertCountEquals(0)
        compose.onAllNodesWithText("Add item").assertCountEquals(0)
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithText("o9asks").performTextReplacement("o9receipt")
        openDetails("o9receipt")
        // The completed order offers no Checkout, but its receipt can be printed.
        compose.onAllNodesWithText("Checkout").assertCountEquals(0)
        compose.onNodeWithText("Print receipt").performClick()
        compose.waitForText("Print invoice")
    }

    companion object {
        /**
         * One OkHttp client shared by every call.
         */
        private val http = OkHttpClient()
        private var token = ""

        @BeforeClass @JvmStatic
        fun server() {
            Start.startServer()
            // Logs in as staff 4 with PIN 4444; the token is sent on every later call.
            token = call("POST", "api/auth/login", JsonObject().apply { addProperty("staffId", 4); addProperty("pinCode", "4444") }).asJsonObject.text("accessToken")
        }

        /**
         * GET is sent without a body. Any other method sends the given JSON, or an empty object,
         * because OkHttp requires a body for POST and PUT.
         */
        private fun call(method: String, path: String, body: JsonObject? = null): com.google.gson.JsonElement {
            val request = Request.Builder().url("${System.getProperty("waiter.cloudUrl")}/$path").header("X-Shop-Id", "demo_shop")
                .header("Authorization", "Bearer $token")
                .method(method, if (method == "GET") null else (body ?: JsonObject()).toString().toRequestBody("application/json".toMediaType()))
            // The response body is parsed as JSON whatever its status code; use closes the
            // response.
            return http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()) }
        }

        /** Places an order as Win Waiter: the menu items (id to quantity) at the table, or takeaway without one, with a note to find it by. */
        private fun order(note: String, table: Int? = null, items: List<Pair<Int, Int>> = listOf(1 to 1)): JsonObject =
            call("POST", "api/orders", JsonObject().apply {
                // No table makes a takeaway order with a null tableId; waiter 4 places it.
                addProperty("tableId", table); addProperty("isTakeaway", table == null); addProperty("waiterId", 4); addProperty("notes", note)
                // Each pair becomes an orderItems entry of menuItemId and quantity.
                add("orderItems", JsonArray().apply { items.forEach { (item, quantity) -> add(JsonObject().apply { addProperty("menuItemId", item); addProperty("quantity", quantity) }) } })
            }).asJsonObject

        /**
         * Returns the order's item lines as JSON objects.
         */
        private fun lines(order: JsonObject) = order.getAsJsonArray("orderItems").map { it.asJsonObject }
    }
}
