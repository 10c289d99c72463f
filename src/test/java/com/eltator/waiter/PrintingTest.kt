/*
 * Robolectric tests drive MainActivity through Compose test rules to check printing. They cover
 * Bluetooth printer setup saved in the shop's printer preferences, kitchen tickets written to a
 * shadowed Bluetooth socket, Android print jobs captured by the PrintSpooler shadow, saving a PDF
 * through the create-document flow, and handing a PDF to LAN Print through a FileProvider. Most UI
 * tests first create an order with api, which calls the server that server() starts once per class
 * using the token it stores. Helpers then sign in, navigate the management screens and wait on
 * semantics nodes. The remaining tests call the receipt, paper-height, ticket-byte and
 * printer-address functions directly.
 */
package com.eltator.waiter

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import stubs.PdfFiles
import stubs.PrintSpooler
import stubs.Start

/**
 * The shadows listed in Config stand in for the print spooler and the PDF document, renderer and
 * descriptor classes in every test here; PrintSpooler.jobs is read through the class and outlives
 * a single test, so the print test clears it first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSpooler::class, PdfFiles.Document::class, PdfFiles.Renderer::class, PdfFiles.Descriptor::class])
class PrintingTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRules(compose)

    /**
     * Both getters are re-evaluated on every access, so each test reads the application and
     * preferences of its own run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The tests read the shop's printer choices from these preferences: string sets under
     * "receipt" and "kitchen", and an int under "paper".
     */
    private val printers get() = app.getSharedPreferences("versa_printers_demo_shop", 0)

    @Test
    fun printerSetupFromSettingsAsksForBluetoothAndSavesTheChoicesForTheShop() {
        val one = paired("00:11:22:33:44:01", "Kitchen One")
        val two = paired("00:11:22:33:44:02", "Kitchen Two")
        // The first visit happens before the permission is granted, so the screen offers "Allow
        // Bluetooth" instead of the device rows.
        openPrinterSettings()
        waitFor("Allow Bluetooth")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        compose.onNodeWithText("Close").performClick()
        // After Close the printer settings entry is still reachable, so the second visit skips
        // signing in again.
        openPrinterSettings(signIn = false)
        waitFor("Kitchen Two")
        // The rows follow the paired devices' order; the front printer is a single choice.
        val listed = app.getSystemService(BluetoothManager::class.java)!!.adapter.bondedDevices.map { it.address }
        // Row 1 is chosen and then row 0 in the receipt section; because that choice is single,
        // only listed[0] remains under "receipt".
        checkbox(1).performSemanticsAction(SemanticsActions.OnClick)
        checkbox(0).performSemanticsAction(SemanticsActions.OnClick)
        // In the Kitchen section both rows are ticked, so both addresses end up in the "kitchen"
        // set, which compares without regard to order.
        compose.onNodeWithText("Kitchen").performClick()
        checkbox(0).performSemanticsAction(SemanticsActions.OnClick)
        checkbox(1).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("58 mm").performClick()
        // An unset paper width reads as 80 here, so the wait ends only once 58 has actually been
        // written.
        compose.waitUntil(5_000) { printers.getInt("paper", 80) == 58 }
        assertEquals(setOf(listed[0]), printers.getStringSet("receipt", null))
        assertEquals(setOf(one.address, two.address), printers.getStringSet("kitchen", null))
        compose.onNodeWithText("Bluetooth settings").performClick()
        // The Bluetooth settings button must start the system settings action, which the shadow
        // records instead of launching.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun kitchenTicketOfAnOrderIsSentToTheKitchenPrinterOnlyOnce() {
        // The reader is attached before the ticket is sent, so no bytes written by the app are
        // missed.
        val sent = socketReader(kitchenPrinter())
        openKitchenTicket(5)
        compose.onNodeWithText("Update Kitchen Callout").performClick()
        // The ticket's closing rule followed by blank lines is taken as the sign that the whole
        // ticket has arrived.
        compose.waitUntil(10_000) { sent.size() > 0 && sent.toString().contains("=\n\n\n") }
        val ticket = sent.toString(Charsets.UTF_8)
        // The ticket must begin and end with its control byte sequences, carry the KITCHEN ORDER
        // header, and print the quantity with the name spaced out letter by letter.
        assertTrue(ticket, ticket.startsWith("\u001B@") && ticket.contains("KITCHEN ORDER") && ticket.contains("\n5 M o h i n g a\n") && ticket.endsWith("\u001DV\u0001"))
        // The dialog marks the ticket as sent once the write has returned.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Update Kitchen Callout") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPrinterFailureShowsItsMessageAndTheTicketCanBeSentAgain() {
        val socket = kitchenPrinter()
        // The shadowed socket fails to connect with this error once it is closed.
        shadowOf(socket).setConnectException(IOException("Printer is out of paper"))
        // Failing the send keeps the Update Kitchen Callout button enabled, unlike the successful
        // send in the previous test, which disables it.
        socket.close()
        openKitchenTicket(6)
        compose.onNodeWithText("Update Kitchen Callout").performClick()
        waitFor("Printer is out of paper")
        compose.onNodeWithText("Update Kitchen Callout").assertIsEnabled()
    }

    @Test
    fun printOpensTheAndroidPrintServiceWithTheLaidOutTicket() {
        // Cleared so that single() and the later count of 2 see only this test's jobs.
        PrintSpooler.jobs.clear()
        // Called only for its side effects: the permission grant and a saved kitchen printer.
        kitchenPrinter()
        val id = openKitchenTicket(7)
        // Several nodes read "Print"; the last one is the print dialog's button.
        compose.onAllNodesWithText("Print").onLast().performClick()
        val job = PrintSpooler.jobs.single()
        assertEquals("Kitchen Order #$id", job.name)
        assertEquals(1, job.info?.pageCount)
        // The job's error is used as the assertion message, so a rendering failure shows its
        // cause.
        assertTrue("${job.error}", job.error == null && job.file.readText(Charsets.ISO_8859_1).startsWith("%PDF-"))
        // Management's own print button lays out the list as a business report.
        compose.onAllNodesWithText("Close").onLast().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Print kitchen order").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Close").onLast().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Kitchen ticket").fetchSemanticsNodes().isEmpty() }
        // The order list is scrolled until its own Print button is composed, since it may lie
        // below the visible rows.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Details"))).performScrollToNode(hasText("Print"))
        compose.onNodeWithText("Print").performClick()
        assertEquals(1, PrintSpooler.jobs.last().info?.pageCount)
        // One job comes from the kitchen ticket and one from the report.
        assertEquals(2, PrintSpooler.jobs.size)
    }

    @Test
    fun saveAsPdfWritesTheReceiptWhereTheUserChoseAndACancelledSaveDiscardsIt() {
        val id = openKitchenTicket(8)
        val activity = compose.activity
        val pending = File(activity.noBackupFilesDir, "pending-receipt.pdf")
        val saved = ByteArrayOutputStream()
        val destination = Uri.parse("content://documents/receipt.pdf")
        // Bytes the app writes to this URI through the content resolver land in saved.
        shadowOf(activity.contentResolver).registerOutputStream(destination, saved)
        var request = saveAsPdf()
        // The request must be a create-document intent whose suggested title carries the order id,
        // for example Kitchen-42.pdf.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "Kitchen-$id.pdf"), listOf(request.action, request.getStringExtra(Intent.EXTRA_TITLE)))
        // The PDF is written to the pending file before the user picks a destination, and it
        // exists only until that choice is answered.
        assertTrue(pending.exists())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(destination))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Invoice PDF saved." }
        val pdf = saved.toString(Charsets.ISO_8859_1)
        // The quantity and the item name must appear as PDF literal strings, which sit in
        // parentheses.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(8 \u00D7)") && pdf.contains("(Mohinga)"))
        assertTrue(!pending.exists())
        request = saveAsPdf()
        assertTrue(pending.exists())
        // A cancelled pick returns no data; the pending file must then be deleted, which happens
        // after main-thread work, hence idleUntil.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        idleUntil { !pending.exists() }
    }

    @Test
    fun lanPrintGetsTheReceiptThroughTheFileProviderOrAsksToInstallTheApp() {
        // FileProvider keeps each authority's roots in a static map, which outlives a test's files directory.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        openKitchenTicket(9)
        // With this set, starting an activity that nothing resolves fails, so the first tap finds
        // no LAN Print app and shows the install message.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Print and remember").performScrollTo().performClick()
        idleUntil { compose.onAllNodesWithText("Install LAN Print on this device, then try again.").fetchSemanticsNodes().isNotEmpty() }
        // Android 14 delivers an explicit intent to another app only through a matching filter.
        val lanPrint = ComponentName("com.multiprint.client", "com.multiprint.client.MainActivity")
        // Once the activity and a matching filter for the action and PDF type exist, the second
        // tap can start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(lanPrint)
        shadowOf(app.packageManager).addIntentFilterForActivity(lanPrint, IntentFilter("com.multiprint.client.QUEUE_PDF").apply { addDataType("application/pdf") })
        compose.onNodeWithText("Print and remember").performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The action, the FileProvider authority of the data URI and the MIME type are joined into
        // one string and compared together.
        assertEquals("com.multiprint.client.QUEUE_PDF com.eltator.waiter.lanprint.receipts application/pdf", "${intent.action} ${intent.data?.authority} ${intent.type}")
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver checks that the FileProvider actually serves the
        // receipt that was handed over.
        val pdf = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }.toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(9 \u00D7)"))
    }

    @Test
    fun receiptTotalsTaxAndChargesFollowTheOrder() {
        val order = JsonParser.parseString("""{"id":9,"status":"InProgress","discountPercent":"10","tableCharge":"5","taxRate":"8.25","orderItems":[
            {"menuItemId":3,"menuItemName":"Mohinga","quantity":2,"subtotal":"8.00"},
            {"menuItemId":3,"menuItemName":"Mohinga","quantity":1,"subtotal":"4.00"},
            {"menuItemId":5,"menuItemName":"Tea","quantity":1,"subtotal":"28.00","specialInstructions":"hot"}]}""").asJsonObject
        // Lines with the same menuItemId merge: 2 + 1 Mohinga and 8.00 + 4.00 give one row, "3
        // Mohinga 12.00".
        val receipt = receiptDocument(order)
        assertEquals(listOf("3 Mohinga 12.00", "1 Tea 28.00"), receipt.items.map { "${it.quantity} ${it.name} ${it.subtotal}" })
        // 40.00 less 10% (4.00) plus 5.00 table charge = 41.00; 8.25% tax = 3.3825, rounded 3.38.
        assertEquals(listOf("Table charge 5", "Discount (10%) -4.00"), receipt.charges.map { "${it.name} ${it.amount}" })
        assertEquals("3.38 44.38", "${receipt.tax} ${receipt.total}")
        // The invoice's rows: quantity and name spaced out by the word split, then the tax line.
        val text = receipt.thermalText()
        assertTrue(text, text.contains("\n3 M o h i n g a ") && text.contains("\n8.25%): 3.38\n"))
        // A kitchen ticket keeps every order line separately, so three rows, and carries no
        // charges.
        val kitchen = receiptDocument(order, kitchen = true)
        assertEquals(3, kitchen.items.size)
        assertTrue(kitchen.charges.isEmpty())
        // Once the order is Completed, the server's totalAmount of 44.40 wins over the computed
        // 44.38.
        order.addProperty("status", "Completed")
        order.addProperty("totalAmount", "44.40")
        assertEquals("44.40", receiptDocument(order).total.toPlainString())
    }

    @Test
    fun paperHeightGrowsWithTheTicketWithinItsLimits() {
        val ticket = receiptDocument(JsonParser.parseString("""{"id":1,"orderItems":[{"menuItemName":"A","quantity":1,"subtotal":"1"},{"menuItemName":"B","quantity":1,"subtotal":"1"}]}""").asJsonObject, kitchen = true)
        // With two short rows the height is 4027 mils; without rows it stays at the 3,600 floor,
        // and a hundred rows with instructions are capped at 20,000.
        assertEquals(4027, receiptPaperHeightMils(ticket))
        assertEquals(3_600, receiptPaperHeightMils(ticket.copy(items = emptyList())))
        assertEquals(20_000, receiptPaperHeightMils(ticket.copy(items = List(100) { it -> ticket.items[0].copy(instructions = "x$it") })))
    }

    @Test
    fun printerTextWrapsToThePaperWidthAndKitchenChoiceKeepsFivePrinters() {
        val name = "Extra large seafood fried rice with chilli and lime"
        val ticket = receiptDocument(JsonParser.parseString("""{"id":1,"orderItems":[{"menuItemName":"$name","quantity":12,"subtotal":"1"}]}""").asJsonObject)
        // Control characters are trimmed from the ends of each line, so the rows compare as plain
        // text and can be measured.
        val rows = kitchenOrderBytes(ticket, 58).toString(Charsets.UTF_8).lines().map { it.trim('\u001B', '@', '\u001D', 'V', '\u0001') }
        // The item's rows, after the header and before the closing rule, hold its quantity and name in order.
        val itemRows = rows.dropWhile { !it.startsWith("---") }.drop(1).takeWhile { !it.startsWith("===") }
        // With spaces removed, the wrapped rows must rebuild "12" followed by the whole name, so
        // nothing is lost or reordered by the wrapping.
        assertEquals("12" + name.replace(" ", ""), itemRows.joinToString("").replace(" ", ""))
        // At 58 mm no row may be longer than 32 characters, and the long name must wrap over more
        // than one row.
        assertTrue(itemRows.size > 1 && rows.all { it.length <= 32 })
        // Blank entries and repeats are dropped and only the first five remain: a, b, c, d, e, so
        // f is left out.
        assertEquals(setOf("a", "b", "c", "d", "e"), kitchenPrinterAddresses(listOf("a", " ", "b", "a", "c", "d", "e", "f")))
    }

    /** Adds a bonded device shown under [name]. */
    private fun paired(address: String, name: String): BluetoothDevice {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        // The device is added to the adapter's current bonded set, so successive calls accumulate
        // devices in call order.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return device
    }

    /** Grants Bluetooth, pairs one kitchen printer and saves it as the shop's kitchen printer; its socket. */
    private fun kitchenPrinter(): android.bluetooth.BluetoothSocket {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = paired("00:11:22:33:44:10", "Kitchen Printer")
        // apply writes asynchronously; the app reads the choice later, when it sends the ticket.
        printers.edit().putStringSet("kitchen", setOf(device.address)).apply()
        // Tests use the returned socket's shadow either to read what the app writes or to make its
        // connection fail.
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    }

    /** Collects everything the app writes to the (single, shadowed) Bluetooth socket. */
    private fun socketReader(socket: android.bluetooth.BluetoothSocket): ByteArrayOutputStream {
        val sink = shadowOf(socket).outputStreamSink
        val bytes = ByteArrayOutputStream()
        // The sink is read on its own daemon thread until it reports the end, and an exception
        // ends reading quietly; the daemon flag keeps this thread from holding the JVM open.
        Thread {
            val buffer = ByteArray(256)
            runCatching { while (true) { val n = sink.read(buffer); if (n < 0) break; synchronized(bytes) { bytes.write(buffer, 0, n) } } }
        }.apply { isDaemon = true }.start()
        return bytes
    }

    private fun openPrinterSettings(signIn: Boolean = true) {
        // With signIn false, the caller must already be on the screen that shows Printer settings.
        if (signIn) {
            compose.signIn("Aye Admin", "1111")
            compose.waitForText("Service")
            compose.onNodeWithContentDescription("Open management modules").performClick()
            compose.waitForText("Settings")
            compose.onAllNodesWithText("Settings").onFirst().performClick()
        }
        compose.waitForText("Printer settings")
        compose.onNodeWithText("Printer settings").performClick()
        compose.waitForText("Receipt & kitchen printers")
    }

    /** Sends a takeaway order of [quantity] Mohinga, opens it in management's Orders and its kitchen ticket; its id. */
    private fun openKitchenTicket(quantity: Int): Int {
        // The random requestId doubles as a marker: it is searched for in the list to find this
        // order's row.
        val note = "${UUID.randomUUID()}"
        // The order is created over HTTP with the class's token, not through the UI.
        val id = api("orders", "POST", """{"requestId":"$note","isTakeaway":true,"waiterId":4,"orderItems":[{"menuItemId":3,"quantity":$quantity}]}""").asJsonObject["id"].asInt
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Service")
        compose.onNodeWithContentDescription("Open management modules").performClick()
        compose.waitForText("Orders")
        compose.onAllNodes(hasText("Orders") and hasClickAction()).onLast().performClick()
        waitFor("Active orders")
        // Details buttons match only when an ancestor has a child containing the marker, so the
        // tap reaches this order and not an older one.
        val details = hasText("Details") and hasClickAction() and hasAnyAncestor(hasAnyChild(hasText(note, substring = true)))
        val list = hasScrollToNodeAction() and hasAnyDescendant(hasText("Details"))
        var last: Throwable? = null
        // The list fills asynchronously, so scrolling is retried for up to 10 seconds; if it never
        // succeeds, the last scroll error is printed before the timeout is rethrown.
        runCatching { compose.waitUntil(10_000) { runCatching { compose.onNode(list).performScrollToNode(details) }.onFailure { last = it }.isSuccess } }.onFailure { println("DUMP " + last); throw it }
        compose.onNode(details).performClick()
        waitFor("Kitchen ticket")
        compose.onNodeWithText("Kitchen ticket").performClick()
        waitFor("Print kitchen order")
        return id
    }

    /** Taps Save as PDF in the open print dialog; the create-document request the app starts. */
    private fun saveAsPdf(): Intent {
        val activity = shadowOf(compose.activity)
        compose.onNodeWithText("Save as PDF").performScrollTo().performClick()
        // The app starts the request for a result after background work, so the main looper is
        // drained until it is recorded.
        idleUntil { activity.peekNextStartedActivityForResult() != null }
        return activity.nextStartedActivityForResult.intent
    }

    /** Waits for [condition], running what the app posts to the main thread from its background work meanwhile. */
    private fun idleUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Indexes count every toggleable node on screen in composition order, so row 0 is the first
     * device row shown.
     */
    private fun checkbox(index: Int) = compose.onAllNodes(isToggleable())[index]

    /**
     * The match is on a substring, so a message embedded in longer text also counts.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        private val http = OkHttpClient()
        /**
         * Set once by server() before any test runs.
         */
        private lateinit var token: String

        @BeforeClass @JvmStatic
        fun server() {
            Start.startServer()
            // Every api call from the tests is made as staff 4, using the token from this login.
            token = api("auth/login", "POST", """{"staffId":4,"pinCode":"4444"}""").asJsonObject["accessToken"].asString
        }

        /** Calls the stand-in server as Win Waiter. */
        fun api(path: String, method: String = "GET", body: String? = null): JsonElement {
            // Before the token exists, the bearer is left empty; this is how the login call itself
            // is sent.
            val request = Request.Builder().url("${System.getProperty("waiter.cloudUrl")}/api/$path")
                .header("X-Shop-Id", "demo_shop").header("Authorization", "Bearer ${if (::token.isInitialized) token else ""}")
                .method(method, body?.toRequestBody("application/json".toMediaType()))
            // With a null body the request has none, which is what GET needs; the response body is
            // parsed as JSON and the response is closed.
            return http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()) }
        }
    }
}
