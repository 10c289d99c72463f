/*
 * Drives the management screens end to end under Robolectric: it signs in through the UI, works
 * the modules, editors and dialogs, then reads or changes the same records over HTTP to check what
 * the app sent. Small finders wrap the Compose rule. tap and card wait up to ten seconds for an
 * enabled button or a non-editable text, gone waits for text to vanish, and add opens an editor
 * and fills its fields by label. server logs in as staff 1 on every call before its request, so
 * each check costs two round trips. Tests that change shared data (paged items, settings, app
 * locale) undo it in finally blocks, and the last test calls the record, filter and date functions
 * with no UI.
 */
package com.eltator.waiter

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.PrintSpooler
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class ManagementRecordsTest {
    /**
     * Not annotated as a rule itself; it is passed to appRules below, whose result is the one
     * registered rule.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    /**
     * onNode demands exactly one match, so the text must pick out a single clickable node;
     * substring lets a chip be found by part of its label.
     */
    private fun clickable(text: String, substring: Boolean = false) = compose.onNode(hasText(text, substring) and hasClickAction())
    /** Clicks a button once it is enabled (buttons are disabled while a request runs). */
    private fun tap(text: String, substring: Boolean = false) {
        // Polls with fetchSemanticsNodes, which does not fail on zero or several matches, unlike
        // the onNode lookup on the next line.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The scroll is wrapped in runCatching because it fails when the node has no scrollable
        // ancestor; the click goes ahead either way.
        clickable(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    }
    /** A choice in an open dropdown menu (a popup), not the screen text of the same name. */
    private fun choose(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()
    /** Waits for a record card (not the editor field holding the same text). */
    private fun card(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for an enabled More icon, then clicks it through a single-node lookup; the tests
     * narrow the list by search first so only one card shows this icon.
     */
    private fun more() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("More") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
    }
    /** The module's search field, the one text field while no editor is open. */
    private fun search() = compose.onNode(hasSetTextAction())
    /**
     * Matches exact text in any node, field or card alike, so it ends only once the text is
     * nowhere on screen, or times out after ten seconds.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Finds the editable node that carries the label text; the label must be unique among the open
     * editor's fields.
     */
    private fun input(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Opens the drawer first, so it works from any module screen.
     */
    private fun openModule(title: String) {
        compose.onNodeWithContentDescription("Open management modules").performClick()
        tap(title)
    }

    /** Opens the editor behind an Add button and types into its fields. */
    private fun add(label: String, vararg typed: Pair<String, String>) {
        // Each pair then replaces one field's whole text, in the order given, with the field found
        // by its label.
        tap(label)
        typed.forEach { (label, value) -> input(label).performTextReplacement(value) }
    }

    /**
     * In the unmerged tree the button's inner text is its own node; the last Save in tree order is
     * taken, and the click lands on that text's bounds inside the button.
     */
    private fun save() = compose.onAllNodesWithText("Save", useUnmergedTree = true).onLast().performClick()

    @Test
    fun managerBrowsesModulesSearchesFiltersAndSignsOut() {
        // The manager's drawer lists every module, unlike the cashier's in the next test.
        compose.signIn("Min Manager", "2222")
        compose.waitForText("Dashboard")
        compose.onNodeWithContentDescription("Open management modules").performClick()
        compose.onNodeWithText("Min Manager").assertExists()
        compose.onNodeWithText("Manager").assertExists()
        listOf("Dashboard", "Orders", "Menu", "Tables", "Reservations", "Inventory", "Expenses", "Staff", "Reports", "Settings").forEach { clickable(it).assertExists() }
        tap("Staff")
        compose.waitForText("Aye Admin")
        // Search matches the readable record text (the role here).
        search().performTextInput("cashier")
        gone("Aye Admin")
        compose.waitForText("Cho Cashier")
        search().performTextReplacement("nobody at all")
        compose.waitForText("No matching results")
        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.waitForText("Aye Admin")
        // The Inactive filter swaps the list: an inactive account appears and an active waiter
        // drops out.
        tap("Inactive")
        compose.waitForText("Old Waiter")
        gone("Win Waiter")
        // Tables: the floor chips limit the list; a floor with tables cannot be deleted.
        openModule("Tables")
        compose.waitForText("Table 1")
        // Substring match because a floor chip's text carries more than the floor name, as the
        // "Patio R8 (0)" check in the floor test shows.
        tap("Rooftop", substring = true)
        gone("Table 1")
        compose.onNodeWithText("Table 4").assertExists()
        // The notice shows for the floor now selected because that floor still holds a table.
        compose.onNodeWithText("Move or remove this floor's tables before deleting it.").assertExists()
        compose.onNodeWithContentDescription("Open management modules").performClick()
        // Logout sits in the drawer opened on the line above and leads back to the account
        // chooser.
        compose.onNodeWithText("LOGOUT").performClick()
        compose.waitForText("Choose your account")
    }

    @Test
    fun cashierGetsOnlyOrdersAndGoesToService() {
        // The cashier's drawer lists Orders but not Menu; Service switches to the service screen,
        // which shows the Open management text.
        compose.signIn("Cho Cashier", "3333")
        compose.waitForText("Orders")
        compose.onNodeWithContentDescription("Open management modules").performClick()
        compose.onNodeWithText("Cho Cashier").assertExists()
        clickable("Orders").assertExists()
        clickable("Menu").assertDoesNotExist()
        tap("Orders")
        tap("Service")
        compose.waitForText("Open management")
    }

    @Test
    fun menuFiltersSearchesAndAddsEditsAndDeletesAnItem() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Dashboard")
        openModule("Menu")
        // The stand-in has no paged route: the list comes from the api/menuitems fallback.
        compose.waitForText("Iced Coffee")
        // A category chip narrows the list to drinks, so a main dish drops out.
        tap("Drinks")
        gone("Mohinga")
        compose.waitForText("Lime Soda")
        // Two All chips exist. As used here, index 0 resets the category row and index 1, used
        // below, resets the availability row, in composition order.
        compose.onAllNodesWithText("All")[0].performClick()
        tap("Unavailable")
        compose.waitForText("Tea Leaf Salad")
        gone("Iced Coffee")
        compose.onAllNodesWithText("All")[1].performClick()
        search().performTextInput("lime")
        gone("Iced Coffee")
        compose.waitForText("Lime Soda")
        search().performTextReplacement("Shan Noodle")
        compose.waitForText("No matching results")
        // Add: decimal check, a reference chosen from the categories, an optional counter left unassigned.
        add("Add menu", "Name" to "Shan Noodle R8", "Price" to "cheap")
        save()
        compose.waitForText("Price must be a valid number.")
        input("Price").performTextReplacement("3.5")
        save()
        compose.waitForText("Category is required.")
        // The first Unassigned dropdown is the category; Mains picked from its popup is saved as
        // categoryId 2.
        compose.onAllNodesWithText("Unassigned")[0].performScrollTo().performClick()
        choose("Mains")
        save()
        card("Shan Noodle R8")
        // Reads the item back from the server by name, since the card shows only rendered text,
        // not the encoded JSON types.
        val item = server("GET", "menuitems").asJsonArray.map { it.asJsonObject }.first { it.text("name") == "Shan Noodle R8" }
        // Sent encoded: a decimal and a reference as numbers, a bool as a boolean, an unassigned reference as null
        // (which the stand-in's replies leave out).
        assertEquals(3.5, item["price"].asJsonPrimitive.also { assertTrue(it.isNumber) }.asDouble, 0.0)
        assertEquals(2, item["categoryId"].asJsonPrimitive.also { assertTrue(it.isNumber) }.asInt)
        assertTrue(item["isAvailable"].asJsonPrimitive.isBoolean && item["isAvailable"].asBoolean)
        // Passes whether counterId is absent or JSON null.
        assertTrue(item["counterId"]?.isJsonNull ?: true)
        // Edit and delete through the card's menu.
        more()
        compose.onNodeWithText("Edit details").performClick()
        input("Name").performTextReplacement("Shan Noodle R8 Large")
        save()
        card("Shan Noodle R8 Large")
        more()
        // Delete asks for confirmation before the card disappears.
        compose.onNodeWithText("Delete item").performClick()
        compose.onNodeWithText("Confirm").performClick()
        gone("Shan Noodle R8 Large")
    }

    @Test
    @Config(shadows = [PrintSpooler::class])
    fun menuPagesThroughMoreItemsThanAPageAndPrintsTheWholeList() {
        // 25 items: one more than the page size of 24.
        val created = (1..25).map { n ->
            server("POST", "menuitems", JsonObject().apply { addProperty("name", "Paged R8 %02d".format(n)); addProperty("price", 1); addProperty("categoryId", 2); addProperty("isAvailable", true) })
        }
        // The items are created through the API before sign-in, so the first load already holds
        // all 25; finally deletes them by their returned ids even when an assertion fails.
        try {
            compose.signIn("Aye Admin", "1111")
            compose.waitForText("Dashboard")
            openModule("Menu")
            compose.waitForText("Iced Coffee")
            // The search leaves only these 25, so paging counts only them: 24 on page one and 1 on
            // page two.
            search().performTextInput("Paged R8")
            gone("Iced Coffee")
            card("Paged R8 01")
            // The page controls follow the 24 cards at the end of the grid.
            compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Paged R8 01"))).performScrollToNode(hasText("Next"))
            compose.onNodeWithText("1 / 2").assertExists()
            // Previous is disabled on the first page, and Next on the last.
            clickable("Previous").assertIsNotEnabled()
            tap("Next")
            compose.waitForText("2 / 2")
            card("Paged R8 25")
            gone("Paged R8 01")
            clickable("Next").assertIsNotEnabled()
            tap("Previous")
            card("Paged R8 01")
            // The register prints every item that matches, not only the page shown.
            PrintSpooler.jobs.clear()
            tap("Print")
            compose.waitUntil(10_000) { PrintSpooler.jobs.isNotEmpty() }
            val job = PrintSpooler.jobs.single()
            assertEquals("Menu Item List", job.name)
            // info is nullable; a missing info makes the comparison fail instead of throwing.
            assertEquals(2, job.info?.pageCount)
        } finally {
            created.forEach { server("DELETE", "menuitems/${it.asJsonObject.text("id")}") }
        }
    }

    @Test
    fun reservationIsAddedWithAPickedDateAndTimeAndATable() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Dashboard")
        openModule("Reservations")
        add("Add reservations", "Customer name" to "Guest R8", "Phone" to "0977", "Guests" to "3")
        // The clickable node inside the date field opens the date picker; the field is found by
        // its label together with its edit action.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Date and time (YYYY-MM-DDTHH:mm)") and hasSetTextAction())).performClick()
        // Dialog views are touched on the UI thread. DatePicker months count from 0, so 4 is May,
        // which is why the saved value reads -05-.
        compose.runOnUiThread { (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 4, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
        // Lets the date dialog's confirm handler finish, so the time dialog it opens becomes the
        // latest dialog.
        compose.waitForIdle()
        compose.runOnUiThread { (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(19, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() } }
        // Here the first Unassigned dropdown is the table choice.
        compose.onAllNodesWithText("Unassigned")[0].performScrollTo().performClick()
        choose("Table 4")
        save()
        card("Guest R8")
        val saved = server("GET", "reservations").asJsonArray.map { it.asJsonObject }.single { it.text("customerName") == "Guest R8" }
        assertEquals("2030-05-01T19:30", saved.text("reservationDate"))
        // The guest count typed as text arrives as the number 3, and Table 4 is saved as tableId
        // 4.
        assertEquals(listOf(3, 4), listOf(saved["numberOfPeople"].asInt, saved["tableId"].asInt))
    }

    @Test
    fun expenseIsAddedEditedFilteredByDateAndDeleted() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Dashboard")
        openModule("Expenses")
        // Searching first keeps only this test's records on screen, so the later Edit and Delete
        // taps each find one button.
        search().performTextInput("R8")
        // A negative amount is refused with the same message as a non-number.
        add("Add expenses", "Description" to "Ice delivery R8", "Category" to "Supplies", "Amount" to "-3")
        save()
        compose.waitForText("Amount must be a valid number.")
        input("Amount").performTextReplacement("12.5")
        save()
        card("Ice delivery R8")
        val saved = server("GET", "shopexpenses").asJsonArray.map { it.asJsonObject }.first { it.text("description") == "Ice delivery R8" }
        // With no date entered, the expense is dated today at midnight.
        assertEquals("${LocalDate.now()}T00:00", saved.text("expenseDate"))
        assertEquals("12.5", saved.text("amount"))
        // Edit and Delete are whole-text buttons, and each must be unique, which the search above
        // ensures.
        tap("Edit")
        input("Description").performTextReplacement("Ice delivery R8 late")
        save()
        card("Ice delivery R8 late")
        // The business date: another day hides today's expense, "Today" brings it back.
        tap("Today")
        // Picks yesterday in the dialog the Today button opened; monthValue counts from 1 while
        // the picker counts from 0, hence the minus one.
        compose.runOnUiThread {
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            val yesterday = LocalDate.now().minusDays(1)
            picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        gone("Ice delivery R8 late")
        // Tapping Today again returns to the current day, so the expense reappears.
        tap("Today")
        card("Ice delivery R8 late")
        tap("Delete")
        // The confirmation names the record about to be deleted.
        compose.onNodeWithText("Delete Ice delivery R8 late?").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        gone("Ice delivery R8 late")
    }

    @Test
    fun floorAndTableAreAddedEditedAndDeleted() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Dashboard")
        openModule("Tables")
        compose.waitForText("Table 1")
        // Only the floor name is needed; the new floor's chip later reads "Patio R8 (0)" once its
        // table is gone.
        add("Add floor", "Floor name" to "Patio R8")
        save()
        // The new floor is selected.
        compose.waitForText("No tables on Patio R8 yet")
        // 0 fails the positive whole number rule; 81 passes on the retry.
        add("Add table", "Table number" to "0", "Seats" to "3")
        save()
        compose.waitForText("Table number must be a positive whole number.")
        input("Table number").performTextReplacement("81")
        save()
        card("Table 81")
        // With a table on the floor, the floor still cannot be deleted.
        compose.onNodeWithText("Move or remove this floor's tables before deleting it.").assertExists()
        tap("Edit")
        input("Seats").performTextReplacement("5")
        save()
        // Substring match because the card line holds more than the capacity text.
        card("Capacity: 5", substring = true)
        tap("Delete")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("No tables on Patio R8 yet")
        // The floor is deleted only after its last table is gone.
        tap("Delete floor")
        compose.onNodeWithText("Confirm").performClick()
        // The floor chip shows its name with the table count in brackets, so its absence means the
        // floor is gone.
        gone("Patio R8 (0)")
    }

    @Test
    fun staffPinInventoryStockCheckAndSettingsLanguage() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Dashboard")
        openModule("Staff")
        compose.waitForText("Aye Admin")
        // The search is set before adding, so the new staff card is the only one and the Edit tap
        // is unambiguous.
        search().performTextInput("Nyi R8")
        // A two-digit PIN is refused; the retry uses four digits.
        add("Add staff", "Full name" to "Nyi R8", "4-digit PIN (leave blank to keep existing PIN)" to "77")
        save()
        compose.waitForText("Enter a 4-digit PIN.")
        input("4-digit PIN (leave blank to keep existing PIN)").performTextReplacement("7777")
        save()
        card("Nyi R8")
        tap("Edit")
        input("Phone").performTextReplacement("0999")
        save()
        card("Phone: 0999", substring = true)
        val staff = server("GET", "staffs").asJsonArray.map { it.asJsonObject }.first { it.text("fullName") == "Nyi R8" }
        // Checks that the chosen PIN was stored by logging in with it through the API; login
        // returns false on any non-2xx reply.
        assertTrue(login(staff.text("id"), "7777"))
        // Inventory: an edit carries the quantity it was made over; a newer count is refused.
        openModule("Inventory")
        compose.waitForText("Rice")
        search().performTextInput("Flour R8")
        add("Add inventory", "Name" to "Flour R8", "Quantity" to "10", "Unit" to "kg")
        save()
        card("Flour R8")
        more()
        // Inventory's Edit sits in the More menu, unlike the Edit button on the staff card.
        compose.onNodeWithText("Edit").performClick()
        input("Unit").performTextReplacement("bag")
        save()
        card("Unit: bag", substring = true)
        val flour = server("GET", "inventory").asJsonArray.map { it.asJsonObject }.first { it.text("name") == "Flour R8" }
        // Sets the quantity from 10 to 8 directly, so the quantity the next edit carries no longer
        // matches the stored one.
        server("PUT", "inventory/${flour.text("id")}", JsonObject().apply { addProperty("quantity", 8) })
        more()
        compose.onNodeWithText("Edit").performClick()
        input("Unit").performTextReplacement("sack")
        save()
        compose.waitForText("The stock quantity was changed on another device. Reload and try again.")
        // Cancel closes the editor that the refused save left open.
        tap("Cancel")
        // Settings: the saved language is applied to the app.
        try {
            // try/finally restores the settings and the app locale whatever fails, since both
            // outlast this test.
            openModule("Settings")
            card("Shop Name: Demo Restaurant", substring = true)
            tap("Edit")
            // The language dropdown is opened by tapping its current value.
            tap("en-US")
            choose("my-MM")
            // 100.5 is outside the 0 to 100 range.
            input("Tax rate (%)").performTextReplacement("100.5")
            save()
            compose.waitForText("Tax rate (%) must be between 0 and 100.")
            input("Tax rate (%)").performTextReplacement("7.5")
            save()
            // The wait ends once the app-wide locale list set through AppCompatDelegate equals
            // my-MM.
            compose.waitUntil(10_000) { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "my-MM" }
            val settings = server("GET", "settings").asJsonObject
            assertEquals("my-MM", settings.text("language"))
            assertEquals(7.5, settings["taxRate"].asJsonPrimitive.also { assertTrue(it.isNumber) }.asDouble, 0.0)
        } finally {
            server("PUT", "settings", JsonObject().apply { addProperty("language", "en-US"); addProperty("taxRate", 5) })
            // An empty locale list returns the app to the system locale.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun recordRulesAndSearchFilterAndDateHelpers() {
        // Delete is withheld from an occupied table and from one with open orders only.
        fun table(status: String, open: String) = JsonParser.parseString("""{"status":"$status","activeOrderCount":"$open"}""").asJsonObject
        // Values go in as JSON strings; an empty open-order count counts as none, and Staff
        // records ignore these table fields.
        assertFalse(canDeleteManagementRecord("Tables", table("Occupied", "0")))
        assertFalse(canDeleteManagementRecord("Tables", table("Available", "2")))
        assertTrue(canDeleteManagementRecord("Tables", table("Available", "")))
        assertTrue(canDeleteManagementRecord("Staff", table("Occupied", "2")))
        // Search text: labels split at case changes, secrets and nulls left out, nested rows indented.
        val order = JsonParser.parseString("""{"id":7,"pinCode":"1234","customerPhone":"0911","note":null,"items":[{"name":"Tea"}]}""").asJsonObject
        // Besides the PIN and the null note, the id is also missing from the expected text;
        // customerPhone becomes Customer Phone, and the item line is indented two spaces.
        assertEquals("Customer Phone: 0911\nItems:\n  Name: Tea", recordText(order))
        // Filters: Menu/Staff/Inventory labels (equal stock is low), status elsewhere.
        fun filter(module: String, json: String) = recordFilter(mutableStateOf(managementModules.first { it.title == module }), JsonParser.parseString(json).asJsonObject)
        // recordFilter takes the module as Compose state, so each call wraps a fresh
        // mutableStateOf.
        assertEquals("Unavailable", filter("Menu", """{"isAvailable":false}"""))
        assertEquals("Active", filter("Staff", """{"isActive":true}"""))
        assertEquals("Low stock", filter("Inventory", """{"quantity":5,"minimumQuantity":5}"""))
        // 5.5 over a minimum of 5 is in stock, while 5 against 5 above is low.
        assertEquals("In stock", filter("Inventory", """{"quantity":5.5,"minimumQuantity":5}"""))
        assertEquals("Reserved", filter("Tables", """{"status":"Reserved"}"""))
        // Business dates: offsets move to the zone, an order's local time is UTC, an expense's is local.
        val yangon = ZoneId.of("Asia/Yangon")
        fun date(module: String, json: String) = managementRecordDate(module, JsonParser.parseString(json).asJsonObject, yangon)
        // 20:00 UTC plus 6:30 is 02:30, which falls on the next day.
        assertEquals(LocalDate.of(2025, 1, 2), date("Orders", """{"createdAt":"2025-01-01T20:00:00Z"}"""))
        // With no offset, an order's time is still read as UTC, so it also moves to the next day.
        assertEquals(LocalDate.of(2025, 1, 2), date("Orders", """{"createdAt":"2025-01-01T20:00:00"}"""))
        // expenseDate is used over createdAt and read as local time, so the day stays the same.
        assertEquals(LocalDate.of(2025, 1, 1), date("Expenses", """{"expenseDate":"2025-01-01T20:00:00","createdAt":"2025-03-03"}"""))
        // A space between date and time keeps the same day rather than the shifted one.
        assertEquals(LocalDate.of(2025, 1, 1), date("Orders", """{"createdAt":"2025-01-01 20:00"}"""))
        // An empty date yields null rather than throwing.
        assertEquals(null, date("Orders", """{"createdAt":""}"""))
        // The dashboard asks for the day with the zone's offset at its midnight.
        assertEquals("orders/dashboard?date=2025-01-31&utcOffsetMinutes=390", dashboardPath(LocalDate.of(2025, 1, 31), yangon))
        // New York is on daylight time in July, UTC−4, giving −240.
        assertEquals("orders/dashboard?date=2025-07-01&utcOffsetMinutes=-240", dashboardPath(LocalDate.of(2025, 7, 1), ZoneId.of("America/New_York")))
        assertEquals("orders/dashboard?date=2025-07-01&utcOffsetMinutes=0", dashboardPath(LocalDate.of(2025, 7, 1), ZoneOffset.UTC))
    }

    /** Calls the stand-in server directly as Admin, to read or change what the screen cannot show. */
    private fun server(method: String, path: String, body: JsonObject? = null): com.google.gson.JsonElement {
        // Logs in as staff 1 on every call instead of keeping a token.
        val token = JsonParser.parseString(request("POST", "auth/login", null, """{"staffId":1,"pinCode":"1111"}""")).asJsonObject.text("accessToken")
        // The body, if given, is sent as the JsonObject's JSON text.
        return JsonParser.parseString(request(method, path, token, body?.toString()))
    }

    /**
     * request throws on a non-2xx reply, so runCatching turns a refused login into false.
     */
    private fun login(staffId: String, pin: String) = runCatching { request("POST", "auth/login", null, """{"staffId":$staffId,"pinCode":"$pin"}""") }.isSuccess

    private fun request(method: String, path: String, token: String?, body: String?): String {
        // Trailing slashes on the configured base URL are trimmed so that the path joins with a
        // single slash.
        val connection = URL("${System.getProperty("waiter.cloudUrl").trimEnd('/')}/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Every request names the demo_shop shop in a header.
        connection.setRequestProperty("X-Shop-Id", "demo_shop")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // doOutput is set before the body is written; Kotlin's toByteArray encodes the body as
            // UTF-8.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading responseCode sends the request; any code outside 2xx throws
        // IllegalStateException with that code.
        check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    companion object {
        /**
         * Starts the server once, before any test in the class runs.
         */
        @BeforeClass @JvmStatic
        fun start() = Start.startServer()
    }
}
