/*
 * Drives the app's management screens under Robolectric against a server started once per class.
 * Test data is seeded through the server's REST API, and results are checked both in the Compose
 * UI and in what the server stored afterwards. Class setup starts the server and logs in for a
 * bearer token, which the private http helper sends with the shop header on every seeding and
 * verification call. UI tests sign in, open a module through the management menu and act on the
 * screen, then poll the API or read back exports and print jobs. A few tests call the report,
 * formatting and unit functions directly with parsed JSON.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import stubs.PdfFiles
import stubs.PrintSpooler
import stubs.Start

@RunWith(RobolectricTestRunner::class)
class ManagementDashboardTest {
    /**
     * Has no rule annotation of its own; it is passed to appRules, and only that result is
     * registered with JUnit.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Six characters of a random UUID are added to names, so this run's records can be searched
     * for and told apart from other records on the shared server.
     */
    private val tag = UUID.randomUUID().toString().take(6)

    @Test
    fun dashboardShowsTheDaysSoldMenuAndExportsItAsCsv() {
        val item = menuItem("Dash Noodles $tag")
        // Selling 3 makes this item's sold-menu row carry quantity 3, which the CSV assertion
        // below expects.
        sell(item, 3)
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Dash Noodles $tag")
        compose.onNodeWithText("Table Status").assertExists()
        // CSV launches a create-document request; export answers it and returns the text the app
        // wrote.
        compose.onNodeWithText("CSV").performScrollTo().performClick()
        val csv = export("sold-menu-${LocalDate.now()}.csv")
        // Every CSV cell is quoted, so the row is matched as name, item id, quantity in that
        // order.
        assertTrue(csv, csv.contains("\"Dash Noodles $tag\",\"${item["id"].asString}\",\"3\""))
    }

    @Test
    fun reportsFollowTheDayChoiceShowTheTopItemsAndExportThemAsCsv() {
        sell(menuItem("Report Tea $tag"), 7)
        // Expenses 3 and 10 days ago: the 7-day profit counts only the first.
        listOf(3L to 100, 10L to 1000).forEach { (ago, amount) ->
            post("api/shopexpenses", """{"description":"Rent $tag","category":"Rent","amount":$amount,"expenseDate":"${LocalDate.now().minusDays(ago)}T00:00"}""")
        }
        // Sums the profit field of every sales-summary row for the last N days and formats it with
        // amount, so it can be matched as screen text. The offset is the device's current UTC
        // offset in minutes, so +06:30 is sent as 390.
        fun profit(days: Int) = amount(get("api/reports/sales-summary?days=$days&utcOffsetMinutes=${OffsetDateTime.now().offset.totalSeconds / 60}").asJsonArray
            .fold(BigDecimal.ZERO) { sum, row -> sum + row.asJsonObject.number("profit") }.toPlainString())
        compose.signIn("Min Manager", "2222")
        openModule("Reports")
        // The screen's first figure must equal the 30-day sum, before any day choice is made.
        compose.waitForText(profit(30))
        compose.onNodeWithText("7 days").performClick()
        // After the 7-day chip the shown figure drops the rent from 10 days ago, leaving only the
        // 100 from 3 days ago.
        compose.waitForText(profit(7))
        compose.onNodeWithText("Top items").performClick()
        // Top item rows show labelled text, so a substring match on the name line finds the row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Item Name: Report Tea $tag", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Quantity").assertExists()
        compose.onNodeWithText("CSV").performClick()
        val csv = export("versa-top-items.csv")
        // The leading CRLF anchors the match to the start of a row, with the name and quantity 7
        // as its first two cells.
        assertTrue(csv, csv.contains("\r\n\"Report Tea $tag\",\"7\","))
    }

    @Test
    @Config(shadows = [PrintSpooler::class, PdfFiles.Document::class, PdfFiles.Descriptor::class])
    fun soldMenuDashboardAndReportPrintsReachTheSpooler() {
        // PrintSpooler.jobs is read through the class, so it is shared across tests and is emptied
        // first; otherwise earlier jobs would be counted.
        PrintSpooler.jobs.clear()
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Table Status")
        // The dashboard's PDF button queues the sold menu and its Print button queues the
        // overview; Reports' Print queues the summary, and the names must come in that order.
        print("PDF")
        print("Print")
        openModule("Reports")
        print("Print")
        assertEquals(listOf("Sold menu", "Dashboard Overview", "Sales & Profit Summary"), PrintSpooler.jobs.map { it.name })
        // Page counts come from each job's print info; the sales summary spans two pages.
        assertEquals(listOf(1, 1, 2), PrintSpooler.jobs.map { it.info?.pageCount })
    }

    @Test
    fun recipeIsSavedOnTheMenuItemWithItsUnit() {
        val item = openItemActions("Recipe Soup $tag")
        compose.onNodeWithText("Ingredients & cost").performClick()
        compose.onNodeWithText("Add Ingredient").performClick()
        compose.onNodeWithText("Search").performTextInput("Ric")
        compose.onAllNodesWithText("Rice").onLast().performClick()
        // The unit starts at kg; g is picked from the opened choices, matching the kg-then-g order
        // that recipeUnitChoices gives for kilograms.
        compose.onNodeWithText("kg").performClick()
        compose.onAllNodesWithText("g").onLast().performClick()
        compose.onNodeWithText("Quantity per serving", substring = true).performTextInput("150")
        // The first Save closes the ingredient dialog and shows the line as 150 g; the second Save
        // stores the recipe on the menu item.
        compose.onAllNodesWithText("Save").onLast().performClick()
        compose.waitForText("150 g")
        compose.onAllNodesWithText("Save").onLast().performClick()
        compose.waitUntil(10_000) { ingredients(item).isNotEmpty() }
        val line = ingredients(item).single()
        // The stored line points at inventory item 1 and keeps the chosen gram unit.
        assertEquals("1" to "g", line.text("inventoryItemId") to line.text("unit"))
        // The quantity is stored as entered in grams, 150, not converted to the stock unit.
        assertEquals("150", line.text("quantityRequired"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("More") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performScrollTo().performClick()
        compose.onNodeWithText("Ingredients & cost").performClick()
        // Reopening shows the line's cost, 0.18, worked out from the stored recipe.
        compose.waitForText("0.18")
    }

    @Test
    fun stockIsAdjustedAndLowStockFiltered() {
        // Flour is below its minimum (2 < 5) and Sugar is above it (9 ≥ 5), so only Flour passes
        // the Low stock filter.
        val low = post("api/inventory", """{"name":"Flour $tag","quantity":2,"unit":"kg","minimumQuantity":5,"costPrice":1}""")
        post("api/inventory", """{"name":"Sugar $tag","quantity":9,"unit":"kg","minimumQuantity":5,"costPrice":1}""")
        compose.signIn("Aye Admin", "1111")
        openModule("Inventory")
        search(tag)
        compose.waitForText("Sugar $tag")
        compose.onNodeWithText("Low stock").performClick()
        // Sugar leaving the list shows the filter took effect, leaving Flour's row as the single
        // More button that the next line needs.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sugar $tag").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Adjust", substring = true).performClick()
        // Matching by label and editability picks the input rather than other Quantity text;
        // replacement sets the stock to 12 outright instead of adding to it.
        compose.onNode(hasText("Quantity") and hasSetTextAction()).performTextReplacement("12")
        compose.onAllNodesWithText("Save").onLast().performClick()
        compose.waitUntil(10_000) { get("api/inventory/${low["id"].asString}").asJsonObject.text("quantity") == "12" }
    }

    @Test
    fun reservationStatusIsChanged() {
        // A null tableId leaves the reservation without a table; the empty phone is accepted as
        // given.
        val reservation = post("api/reservations", """{"customerName":"Guest $tag","customerPhone":"","reservationDate":"2030-01-01T19:00","numberOfPeople":2,"tableId":null}""")
        compose.signIn("Aye Admin", "1111")
        openModule("Reservations")
        search(tag)
        compose.waitForText("Guest $tag")
        compose.onNodeWithText("Status").performClick()
        // The status dropdown shows Pending as current; opening it and then picking Confirmed
        // changes the choice before saving.
        compose.onAllNodesWithText("Pending").onLast().performClick()
        compose.onAllNodesWithText("Confirmed").onLast().performClick()
        compose.onAllNodesWithText("Save").onLast().performClick()
        compose.waitUntil(10_000) { get("api/reservations/${reservation["id"].asString}").asJsonObject.text("status") == "Confirmed" }
    }

    @Test
    fun menuPhotoIsUploadedAndServed() {
        val item = openItemActions("Photo Cake $tag")
        compose.onNodeWithText("Change photo").performClick()
        pickImage()
        // Polls the menu until the server has stored an image URL on the item after the upload.
        compose.waitUntil(10_000) { stored(item).text("imageUrl").isNotBlank() }
        val url = stored(item).text("imageUrl")
        // Fetches the stored URL over HTTP to show the image is actually served with content.
        assertTrue(url, URL(url).readBytes().isNotEmpty())
    }

    /** A web image chosen in the search page's browser is imported to the shop and saved as the photo. */
    @Test
    fun menuPhotoIsImportedFromTheWeb() {
        val item = openItemActions("Web Cake $tag")
        // Uploads a PNG through the app's Api as staff 1 to get an image URL on the shop's server,
        // which the browser history and bridge call below use as the chosen web result.
        val source = runBlocking { Api(System.getProperty("waiter.cloudUrl")).run { login("demo_shop", 1, "1111"); uploadImage("demo_shop", png(), "image/png") } }
        compose.onNodeWithText("Edit details").performClick()
        compose.onNodeWithText("Search web").performClick()
        compose.waitForIdle()
        // Depth-first search of a view tree that returns the first WebView found.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Reads the private mViews list of WindowManagerGlobal by reflection to reach the root
        // view of every window, including the dialog that holds the browser.
        val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<*>
        val browser = roots.firstNotNullOf { find(it as View) }
        // Back after opening a result goes to the previous page and keeps the search open.
        shadowOf(browser).run { pushEntryToHistory(googleImageUrl("cake")); pushEntryToHistory(source) }
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        // goBackInvocations counts the WebView's goBack calls; exactly one shows that Back was
        // routed to the page history.
        assertEquals(1, shadowOf(browser).goBackInvocations)
        (shadowOf(browser).getJavascriptInterface("VersaImagePicker") as ImageSelectionBridge).select(source)
        compose.waitForText("Remove photo")
        compose.onNodeWithText("Save").performClick()
        // The saved URL must differ from the source URL, so the image is stored as a new copy
        // rather than linked to the web address.
        compose.waitUntil(10_000) { stored(item).text("imageUrl").let { it.isNotBlank() && it != source } }
    }

    @Test
    fun shopLogoIsUploaded() {
        compose.signIn("Aye Admin", "1111")
        openModule("Settings")
        // The card's buttons stay disabled while the module loads.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Upload image") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Upload image").performClick()
        pickImage()
        // The logo URL must point under the server's images path, so the picked file reached the
        // server.
        compose.waitUntil(10_000) { get("api/settings").asJsonObject.text("logoUrl").startsWith("${System.getProperty("waiter.cloudUrl")}/images/") }
    }

    @Test
    fun dashboardValuesAreFormattedForTheCards() {
        // A trailing .0 is dropped and 1500 gets no grouping, while 1234.5 is grouped and padded
        // to two places.
        assertEquals("1500", formatDashboardValue("1500.0"))
        assertEquals("1,234.50", formatDashboardValue("1234.5"))
        // Timestamps keep the date and the minutes as written, dropping seconds, fraction and
        // offset without any time-zone conversion.
        assertEquals("2025-03-04 18:05", formatDashboardValue("2025-03-04T18:05:59.123+06:30"))
        assertEquals("Bar", formatDashboardValue("Bar"))
    }

    @Test
    fun pastDaysLoseTheLiveTableCountsAndAnotherDaysSummaryIsRefused() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Table Status")
        // Uses the activity's WaiterViewModel, so reload works with the same model as the
        // signed-in screen.
        val model = ViewModelProvider(compose.activity)[WaiterViewModel::class.java]
        val dashboard = managementModules.first { it.title == "Dashboard" }
        // Calls reload with fresh state holders and returns the single row it puts into rows. The
        // asked parameter lets the requested path's day differ from the selected day held in
        // state.
        fun load(day: LocalDate, asked: LocalDate = day) = mutableStateOf(emptyList<JsonObject>()).also { rows ->
            runBlocking {
                reload(model, dashboardPath(asked), model.ui.value, mutableStateOf(dashboard), mutableStateOf(null), mutableStateOf("All"), mutableStateOf(""),
                    24, mutableIntStateOf(1), mutableStateOf(day), mutableIntStateOf(0), mutableStateOf(emptyMap()), mutableStateOf(null), rows)
            }
        }.value.single()
        val yesterday = load(LocalDate.now().minusDays(1))
        // For a past day the row leaves out the live table and active order counts but keeps daily
        // revenue.
        assertFalse(yesterday.has("availableTables") || yesterday.has("totalTables") || yesterday.has("totalActiveOrders"))
        assertTrue(yesterday.has("dailyRevenue"))
        assertTrue(load(LocalDate.now()).has("availableTables"))
        // Asking for a day two days back while today is selected fails with the message checked
        // below.
        val refused = runCatching { load(LocalDate.now(), LocalDate.now().minusDays(2)) }.exceptionOrNull()
        assertEquals("Update the API to view daily dashboard history.", refused?.message)
        // An overview built from yesterday's row has no Available Tables line, since the row
        // carries no table counts.
        val overview = businessReportFor("Dashboard", listOf(yesterday), emptyMap(), "")
        assertTrue(overview.rows.none { it[0] == "Available Tables" })
        assertTrue(overview.rows.any { it[0] == "Daily Revenue" })
    }

    @Test
    fun soldMenuReportAndCsv() {
        // The single row tests escaping: a cell with embedded quotes, a negative number and a cell
        // that starts with =.
        val summary = JsonParser.parseString("""{"soldMenuReport":{"date":"2025-03-04","columns":["Menu item","Item ID","Quantity","FOC","Sold price","Total"],
            "rows":[["Tea \"Special\"","1","2","0","-3","=1+1"]]}}""").asJsonObject
        val settings = JsonParser.parseString("""{"shopName":"Demo","shopAddress":"1 Road","currencySymbol":"$"}""").asJsonObject
        val report = soldMenuReport(summary, settings)
        assertEquals(listOf("Demo", "1 Road", "Sold menu", "2025-03-04 · $"), listOf(report.shopName, report.shopDetails, report.title, report.subtitle))
        // Only the first two columns are text; every later column counts as numeric.
        assertEquals(listOf(false, false, true, true, true, true), report.columns.map { it.numeric })
        // The CSV starts with a byte order mark and a line of shop, title and subtitle, and ends
        // lines with CRLF. Quotes inside a cell are doubled and a leading = gets an apostrophe,
        // while -3 is left as is.
        assertEquals("\ufeff\"Demo\",\"Sold menu\",\"2025-03-04 · $\"\r\n\"Menu item\",\"Item ID\",\"Quantity\",\"FOC\",\"Sold price\",\"Total\"\r\n" +
            "\"Tea \"\"Special\"\"\",\"1\",\"2\",\"0\",\"-3\",\"'=1+1\"", soldMenuCsv(report))
        // Without settings the shop name falls back to Restaurant.
        assertEquals("Restaurant", soldMenuReport(summary, null).shopName)
        // A summary with no soldMenuReport is refused with a message asking to update the API.
        val missing = runCatching { soldMenuReport(JsonObject(), settings) }.exceptionOrNull()
        assertEquals("Update the API and refresh the dashboard to export sold menu details.", missing?.message)
    }

    @Test
    fun businessReportsPerModule() {
        fun rows(json: String) = JsonParser.parseString(json).asJsonArray.map { it.asJsonObject }
        // The settings lookup supplies the shop name and the currency symbol K used in the amounts
        // below.
        val lookups = mapOf("settings" to rows("""[{"shopName":"Demo","currencySymbol":"K"}]"""))
        val sales = businessReportFor("Reports", rows("""[{"date":"2025-03-04","orderCount":2,"totalAmount":10,"expenses":1,"inventoryCost":2,"profit":7},
            {"date":"2025-03-05","orderCount":1,"totalAmount":5,"expenses":0,"inventoryCost":1,"profit":4}]"""), lookups, "sales-summary")
        assertEquals("Sales & Profit Summary", sales.title)
        // Summary totals over the two days: orders 2+1=3, sales 10+5=15 and profit 7+4=11, each
        // amount prefixed by K.
        assertEquals(listOf("Orders" to "3", "Sales" to "K ${amount("15")}", "Net profit" to "K ${amount("11")}"), sales.summary)
        val waiters = businessReportFor("Reports", rows("""[{"waiterName":"Win","ordersServed":4,"tablesServed":2,"revenue":20}]"""), lookups, "waiter-kpis")
        assertEquals(listOf("Win", "4", "2", "K ${amount("20")}"), waiters.rows.single())
        val items = rows("""[{"itemName":"Tea","quantity":5,"revenue":10,"profit":6},{"itemName":"Rice","quantity":2,"revenue":8,"profit":3}]""")
        val top = businessReportFor("Reports", items, lookups, "top-items")
        val daily = businessReportFor("Reports", items, lookups, "daily-menu-totals")
        assertEquals("Top Selling Items" to "Daily Menu Sales", top.title to daily.title)
        // Top items are numbered 1 and 2 in the first column.
        assertEquals(listOf("1", "2"), top.rows.map { it[0] })
        // Daily menu totals reuse the same item rows but title the quantity column Portions.
        assertEquals("Portions", daily.columns[2].title)
        val stock = businessReportFor("Inventory", rows("""[{"name":"Rice","quantity":0,"minimumQuantity":5,"costPrice":2},{"name":"Milk","quantity":5,"minimumQuantity":5,"costPrice":1},
            {"name":"Salt","quantity":8,"minimumQuantity":5,"costPrice":0.5}]"""), lookups, "")
        // Status per row: quantity 0 is out of stock, 5 at its minimum of 5 is low, and 8 above it
        // is in stock.
        assertEquals(listOf("Out of stock", "Low stock", "In stock"), stock.rows.map { it.last() })
        // The Low stock summary counts both the out-of-stock and the low row, giving 2.
        assertEquals("Low stock" to "2", stock.summary.last())
        // With no lookups the shop name falls back to Restaurant and the currency symbol to $, so
        // an empty orders report totals $ 0.
        assertEquals("Restaurant" to "$ ${amount("0")}", businessReportFor("Orders", emptyList(), emptyMap(), "").let { it.shopName to it.summary.last().second })
        // The Settings report puts the shop name in the second cell of its first row, even with a
        // blank taxRate.
        assertEquals("Demo", businessReportFor("Settings", rows("""[{"shopName":"Demo","taxRate":""}]"""), emptyMap(), "").let { it.rows[0][1] })
    }

    @Test
    fun recipeUnitsFollowTheStockUnit() {
        // Input is trimmed and matched regardless of case. Kilogram and litre names give the
        // larger unit first, while ml and gram names give the smaller first. pcs becomes each,
        // other units pass through trimmed, and blank input gives no choices.
        assertEquals(listOf("kg", "g"), recipeUnitChoices(" Kilograms "))
        assertEquals(listOf("L", "ml"), recipeUnitChoices("litre"))
        assertEquals(listOf("ml", "L"), recipeUnitChoices("ML"))
        assertEquals(listOf("g", "kg"), recipeUnitChoices("grams"))
        assertEquals(listOf("each"), recipeUnitChoices("pcs"))
        assertEquals(listOf("Bottle"), recipeUnitChoices(" Bottle "))
        assertEquals(emptyList<String>(), recipeUnitChoices("  "))
    }

    /** Clicks a print button once it is enabled and waits for its job to reach the spooler. */
    private fun print(button: String) {
        // Counts jobs before the click, so the wait ends only when this click adds one.
        val jobs = PrintSpooler.jobs.size
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitUntil(10_000) { PrintSpooler.jobs.size > jobs }
    }

    private fun openModule(title: String) {
        // Waits for Dashboard text before opening the module menu.
        compose.waitForText("Dashboard")
        compose.onNodeWithContentDescription("Open management modules").performClick()
        // onLast picks the menu entry when the title also appears elsewhere on screen.
        compose.onAllNodesWithText(title).onLast().performClick()
        // Done when the title is shown and no Loading text remains.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText("Loading", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    private fun search(text: String) {
        // Types into the first editable field on screen, used as the module's search box.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        // More than one match means the typed text plus at least one result. The absence of Iced
        // Coffee, a demo item, shows the unfiltered list has gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size > 1 && compose.onAllNodesWithText("Iced Coffee").fetchSemanticsNodes().isEmpty() }
    }

    /** Answers the CreateDocument launch with a document that the test reads back. */
    private fun export(name: String): String {
        // Takes the pending create-document launch and checks the file name it suggests.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(name, started.intent.getStringExtra(Intent.EXTRA_TITLE))
        val uri = Uri.parse("content://export/$name")
        val out = ByteArrayOutputStream()
        // Registers an in-memory stream for the URI, so the app's write lands in out.
        shadowOf(compose.activity.contentResolver).registerOutputStream(uri, out)
        // Returns RESULT_OK with the URI as the chosen location, which triggers the app's write.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the write finish before the bytes are read.
        compose.waitForIdle()
        return out.toByteArray().decodeToString()
    }

    /** Answers the GetContent launch with a small PNG. */
    private fun pickImage() {
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val uri = Uri.parse("content://picked/photo.png")
        val png = png()
        // Registers a minimal provider for the picked authority whose getType answers image/png;
        // query and insert return null and delete and update return 0. The URI's content comes
        // from the input stream registered next.
        ShadowContentResolver.registerProviderInternal("picked", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/png"
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // Returns RESULT_OK with the picked URI to the pending get-content launch.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Encodes a blank 8x8 ARGB bitmap as PNG at quality 100 and returns the bytes.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** Adds the menu item, signs in as Admin, finds it in Menu and opens its actions. */
    private fun openItemActions(name: String): JsonObject {
        val item = menuItem(name)
        compose.signIn("Aye Admin", "1111")
        openModule("Menu")
        search(name)
        compose.onNodeWithContentDescription("More").performClick()
        return item
    }

    /**
     * Creates the item at price 4 in category 2 and counter 2 and returns the server's JSON, whose
     * id the tests use.
     */
    private fun menuItem(name: String) = post("api/menuitems", """{"name":"$name","description":"","price":4,"isAvailable":true,"imageUrl":"","categoryId":2,"counterId":2}""")

    /** A takeaway order of the item, checked out at once, so it counts as sold today. */
    private fun sell(item: JsonObject, quantity: Int) {
        // A takeaway order by waiter 1; item["id"] is a JSON element, so it is written into the
        // body as JSON.
        val order = post("api/orders", """{"isTakeaway":true,"waiterId":1,"orderItems":[{"menuItemId":${item["id"]},"quantity":$quantity}]}""")
        // Checks out with every charge, discount and tax at zero and an empty expectedRevision.
        post("api/orders/${order["id"]}/checkout", """{"expectedRevision":"","tableCharge":0,"serviceCharge":0,"deliveryFee":0,"discountPercent":0,"taxRate":0}""")
    }

    /**
     * Reloads the full menu and finds the item by comparing the JSON id elements.
     */
    private fun stored(item: JsonObject) = get("api/menuitems").asJsonArray.map { it.asJsonObject }.first { it["id"] == item["id"] }

    /**
     * A missing ingredients array counts as an empty list.
     */
    private fun ingredients(item: JsonObject) = stored(item)
        .getAsJsonArray("ingredients")?.map { it.asJsonObject }.orEmpty()

    /**
     * Returns the parsed element, because callers read both arrays and objects.
     */
    private fun get(path: String) = JsonParser.parseString(http("GET", path, null))

    private fun post(path: String, body: String) = JsonParser.parseString(http("POST", path, body)).asJsonObject

    /**
     * Sends the request to waiter.cloudUrl with the shop header and bearer token, and a JSON body
     * when one is given. Reading inputStream throws on an error status, so a failing call fails
     * the test.
     */
    private fun http(method: String, path: String, body: String?): String {
        val connection = URL("${System.getProperty("waiter.cloudUrl")}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Shop-Id", "demo_shop")
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) connection.apply { doOutput = true; setRequestProperty("Content-Type", "application/json") }.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    companion object {
        /**
         * Set once by server before any test; http reads it on every call.
         */
        private var token = ""

        @BeforeClass @JvmStatic
        fun server() {
            Start.startServer()
            val connection = URL("${System.getProperty("waiter.cloudUrl")}/api/auth/login").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("X-Shop-Id", "demo_shop")
            connection.doOutput = true
            connection.outputStream.use { it.write("""{"staffId":1,"pinCode":"1111"}""".toByteArray()) }
            // Logs in as staff 1 with PIN 1111 and keeps the accessToken from the response.
            token = JsonParser.parseString(connection.inputStream.use { it.readBytes().decodeToString() }).asJsonObject["accessToken"].asString
        }
    }
}
