/*
 * Shows the management area for the signed-in waiter: a drawer of modules, the chosen module's
 * records, and sheets and dialogs for editing, confirming, viewing an order, checkout, printing
 * and recipes. All screen state lives in remembered holders that are passed to the helper
 * functions, which read and write them directly, so a reload started by a helper changes what this
 * screen draws. The module, report, date, page, category, search and filter values build
 * activePath, and an effect keyed on them calls refresh to fetch that path into records. Records
 * are then narrowed locally by floor, date, search and filter before ManagementScaffold draws
 * them. Most dialogs show while their holder is non-null and close when it is set back to null.
 */
package com.eltator.waiter

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

@Composable
fun ManagementScreen(
    model: WaiterViewModel,
    state: UiState,
    onService: () -> Unit
) {
    // Nothing is drawn while the state has no waiter, so everything below can rely on a signed-in
    // waiter.
    val waiter = state.waiter ?: return
    // Recomputed only when the waiter's role changes. A waiter without canManage keeps just the
    // module titled "Orders", and modules.first() below needs this list to be non-empty.
    val modules = remember(waiter.role) {
        managementModules.filter { waiter.canManage || it.title in listOf("Orders") }
    }
    // Each state is kept in a holder that the screen's parts share; the delegates below
    // read and write the same holders.
    // The selected module resets when a different waiter signs in.
    val selectedModuleState = remember(waiter.id) { mutableStateOf(modules.first()) }
    var selectedModule by selectedModuleState
    val reportTypeState = remember { mutableStateOf("sales-summary") }
    var reportType by reportTypeState
    val reportDaysState = remember { mutableStateOf("30") }
    var reportDays by reportDaysState
    val recordsState = remember { mutableStateOf(emptyList<JsonObject>()) }
    var records by recordsState
    val lookupsState = remember { mutableStateOf(emptyMap<String, List<JsonObject>>()) }
    var lookups by lookupsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var errorMessage by errorState
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    // Page, category and total count are keyed on state.shop, so switching shop returns the menu
    // to page 1 with no category and a zero total.
    val menuPageState = remember(state.shop) { mutableIntStateOf(1) }
    var menuPage by menuPageState
    val menuCategoryState = remember(state.shop) { mutableStateOf<String?>(null) }
    var menuCategory by menuCategoryState
    val menuTotalCount = remember(state.shop) { mutableIntStateOf(0) }
    // Sent as pageSize in the Menu path and passed to every helper that reloads, so reloads from
    // helpers ask for the same page size.
    val menuPageSize = 24
    val menuGridState = rememberLazyGridState()
    // Keyed on the selected module, so choosing another module resets the filter to "All" and the
    // date to today.
    val filterState = remember(selectedModule) { mutableStateOf("All") }
    var filter by filterState
    val selectedDateState = remember(selectedModule) { mutableStateOf(LocalDate.now()) }
    var selectedDate by selectedDateState
    // The chosen floor is cleared when the shop or the waiter changes.
    val selectedFloorIdState = remember(state.shop, waiter.id) { mutableStateOf<String?>(null) }
    var selectedFloorId by selectedFloorIdState
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val editorState = remember { mutableStateOf<Editor?>(null) }
    var editor by editorState
    val confirmationState = remember { mutableStateOf<Confirmation?>(null) }
    var confirmation by confirmationState
    val openOrderState = remember { mutableStateOf<JsonObject?>(null) }
    var openOrder by openOrderState
    val checkoutOrderState = remember { mutableStateOf<JsonObject?>(null) }
    var checkoutOrder by checkoutOrderState
    // The checkout fields are keyed on checkoutOrder, so they go back to "0" whenever the order
    // being checked out changes.
    val serviceChargeState = remember(checkoutOrder) { mutableStateOf("0") }
    var serviceCharge by serviceChargeState
    val tableChargeState = remember(checkoutOrder) { mutableStateOf("0") }
    var tableCharge by tableChargeState
    val deliveryState = remember(checkoutOrder) { mutableStateOf("0") }
    var delivery by deliveryState
    val discountState = remember(checkoutOrder) { mutableStateOf("0") }
    var discount by discountState
    // Starts from the taxRate of the first settings row, or "0" when there is no settings row or
    // the value is blank. It resets when the checkout order or the settings list changes.
    val taxRatePercentState = remember(checkoutOrder, lookups["settings"]) {
        mutableStateOf(lookups["settings"]?.firstOrNull()?.text("taxRate").orEmpty().ifBlank { "0" })
    }
    var taxRatePercent by taxRatePercentState
    val ingredientsItemState = remember { mutableStateOf<JsonObject?>(null) }
    var ingredientsItem by ingredientsItemState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val showBluetoothState = remember { mutableStateOf(false) }
    var showBluetooth by showBluetoothState
    val printDocumentState = remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    var printDocument by printDocumentState
    val csvContentState = remember { mutableStateOf("") }
    var csvContent by csvContentState
    // The callback reads csvContent when the result arrives, so the text has to be stored in
    // csvContentState before the launcher starts. A cancelled save (null uri) writes nothing, and
    // a failure to open or write sets the error text.
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) runCatching {
            context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)
                ?.use { it.write(csvContent) }
        }.onFailure { errorMessage = it.message.orEmpty() }
    }
    val imageTargetState = remember { mutableStateOf<JsonObject?>(null) }
    // The path depends on the current module state and is what every reload fetches. Report days
    // outside 1..365 are clamped, and non-numeric input falls back to 30. The UTC offset is sent
    // in minutes, so +05:30 gives 330.
    val activePath: String = when (selectedModule.title) {
        "Dashboard" -> dashboardPath(selectedDate)
        "Menu" -> {
            // The category parameter is added only while a category is chosen.
            val category = menuCategory?.let { "&categoryId=$it" }.orEmpty()
            // The search is trimmed and form-encoded, so "iced tea" is sent as "iced+tea". Page 2
            // with no category, a blank search and the "Available" filter gives
            // "menuitems/page?page=2&pageSize=24&available=true".
            val query = if (search.isBlank()) "" else "&search=${URLEncoder.encode(search.trim(), "UTF-8")}"
            val available = when (filter) {
                "Available" -> "&available=true"
                "Unavailable" -> "&available=false"
                else -> ""
            }
            "menuitems/page?page=$menuPage&pageSize=$menuPageSize$category$query$available"
        }
        "Reports" -> "reports/$reportType?days=${reportDays.toIntOrNull()?.coerceIn(1, 365) ?: 30}&utcOffsetMinutes=${OffsetDateTime.now().offset.totalSeconds / 60}"
        else -> selectedModule.path
    }

    // Launches a background action while the screen shows as busy and reports a failure as the error text.
    fun run(action: suspend () -> Unit) {
        // Because runCatching catches the failure, busy is always set back to false. The error
        // text is not cleared when a new action starts.
        scope.launch {
            busy = true
            runCatching { action() }.onFailure { errorMessage = it.message ?: "Request failed." }
            busy = false
        }
    }

    // Menu uses the paged endpoint and records the total count. Other modules fetch the full list.
    // On failure the previous records stay on screen.
    suspend fun refresh() {
        // refresh uses the activePath of the composition that created it. This is why the effect
        // below is keyed on every value the path is built from.
        refreshManagement(model, selectedModuleState, searchState, busyState, errorState, recordsState, activePath, state, menuCategoryState, filterState, menuPageSize, menuPageState, selectedDateState, menuTotalCount, lookupsState, selectedFloorIdState)
    }

    // This local overload hides the top-level recordFilter for the code below, so callers pass
    // only the record.
    fun recordFilter(record: JsonObject): String = recordFilter(selectedModuleState, record)

    // The target is cleared after a successful upload. A cancelled pick uploads nothing.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(scope, imageTargetState, selectedModuleState, errorState, context, model, state, menuCategoryState, filterState, activePath, searchState, busyState, selectedDateState, menuPageSize, menuPageState, lookupsState, menuTotalCount, recordsState, selectedFloorIdState, editorState, confirmationState, uri)
    }
    // Search, filter and date are keys only in the module whose path uses them and are null
    // elsewhere. Typing a search or picking a date on Orders therefore filters the loaded records
    // locally without a new fetch.
    LaunchedEffect(
        selectedModule, reportType, reportDays,
        if (selectedModule.title == "Dashboard") selectedDate else null,
        menuPage, menuCategory,
        if (selectedModule.title == "Menu") search else null,
        if (selectedModule.title == "Menu") filter else null
    ) { refresh() }
    // A new page or category scrolls the menu grid back to the first item, but only while Menu is
    // selected.
    LaunchedEffect(menuPage, menuCategory) {
        if (selectedModule.title == "Menu") menuGridState.scrollToItem(0)
    }
    // Lookups load once for each waiter id and again when a different waiter signs in.
    LaunchedEffect(waiter.id) {
        loadLookups(waiter, model, state, lookupsState, errorState)
    }
    LaunchedEffect(editor) {
        // A null editor does nothing. Each missing source is fetched from "api/<source>", and the
        // results are merged only after every fetch succeeds, so a single failure adds none of
        // them.
        val current = editor ?: return@LaunchedEffect
        // The lists the editor's reference fields choose from are loaded when still missing and
        // merged into the shared lookups.
        runCatching { current.fields.map { it.source }.filter { it.isNotBlank() && it !in lookups }.associateWith { rows(JsonParser.parseString(model.api.call("api/$it", state.shop))) }.let { lookups = lookups + it } }
            .onFailure { errorMessage = it.message ?: "Request failed." }
    }
    LaunchedEffect(ingredientsItem) {
        // Inventory is fetched each time a recipe editor opens and replaces any earlier inventory
        // list in lookups.
        if (ingredientsItem == null) return@LaunchedEffect
        runCatching { rows(JsonParser.parseString(model.api.call("api/inventory", state.shop))).let { lookups = lookups + ("inventory" to it) } }
            .onFailure { errorMessage = it.message ?: "Request failed." }
    }

    // Only Tables is narrowed by floor. When no floor is chosen, every table is shown.
    val floorRecords = when {
        selectedModule.title == "Tables" && selectedFloorId != null -> records.filter { it.text("floorId") == selectedFloorId }
        else -> records
    }
    // Orders and Expenses show only records whose date from managementRecordDate equals
    // selectedDate. Other modules ignore the date here.
    val displayed = if (selectedModule.title in listOf("Orders", "Expenses")) {
        floorRecords.filter { managementRecordDate(selectedModule.title, it) == selectedDate }
    } else {
        floorRecords
    }
    // floors is empty until the lookups hold "floors". selectedFloor is null when the chosen id
    // matches no floor.
    val floors = lookups["floors"] ?: emptyList()
    val selectedFloor = floors.firstOrNull { it.text("id") == selectedFloorId }
    val filterOptions = if (selectedModule.title == "Menu") {
        listOf("All", "Available", "Unavailable")
    } else {
        // Filter choices come from the values present on the shown records, with "All" first and
        // blanks dropped. Staff and Inventory use their own labels, everything else uses status.
        listOf("All") + displayed.map { recordFilter(it) }.filter { it.isNotBlank() }.distinct()
    }
    // Menu records are already searched and filtered by the server, so they pass through
    // unchanged. Elsewhere a blank search matches every record, and Cancelled orders are hidden on
    // Orders while the filter is "All" but are shown when "Cancelled" is picked.
    val visible = if (selectedModule.title == "Menu") {
        displayed
    } else {
        displayed.filter {
            recordText(it).contains(search, ignoreCase = true) &&
                (filter == "All" || recordFilter(it) == filter) &&
                (selectedModule.title != "Orders" || filter != "All" || it.text("status") != "Cancelled")
        }
    }
    // Taken over all loaded records, not the filtered ones. For example, quantities 3, 12 and 7
    // give 12, and no records give 0f.
    val chartMax = records.maxOfOrNull {
        number(it, if (reportType == "waiter-kpis") "ordersServed" else "quantity").toFloat()
    } ?: 0f

    // Drawer gestures are turned off while a request runs, so the module cannot change in the
    // middle of a reload.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = !busy,
        drawerContent = {
            ManagementDrawerContent(modules, selectedModuleState, menuPageState, menuCategoryState, scope, drawerState, model, waiter, busyState, recordsState, openOrderState, searchState)
        }
    ) {
        // The page frame: the top bar (drawer, notifications, Service) and the module's list.
        ManagementScaffold(
            selectedModuleState, scope, drawerState, model, activePath, state, menuCategoryState, filterState, menuPageState,
            selectedDateState, menuTotalCount, selectedFloorIdState, onService, searchState, menuPageSize, lookupsState, recordsState,
            busyState, errorState, menuGridState, displayed, floors, selectedFloor, floorRecords, context, visible, csvLauncher, filterOptions,
            chartMax, imageLauncher, reportTypeState, showBluetoothState, confirmationState, reportDaysState, editorState, csvContentState,
            imageTargetState, ingredientsItemState, openOrderState
        )()
    }
    // The editor can create categories and counters, upload a photo and import a web image.
    editor?.let { current ->
        RecordEditor(
            editor = current, lookups = lookups, busy = busy, error = errorMessage, onDismiss = { if (!busy) editor = null },
            onCreateCategory = { name -> createCategory(name, model, state, lookupsState) },
            onCreateCounter = { name -> createCounter(name, model, state, lookupsState) },
            onUploadImage = { bytes, mime -> uploadImage(model, state, bytes, mime) },
            onImportImage = { url -> importImage(model, state, url) }
        ) { body ->
            run {
                // Wrapped in run, so the editor shows busy while saving and a failure leaves it
                // open with the error text. Dismissing is ignored while busy.
                saveEdit(current, body, model, state, selectedModuleState, menuCategoryState, menuPageState, menuPageSize, menuTotalCount, filterState, searchState, selectedDateState, selectedFloorIdState, lookupsState, recordsState, editorState, openOrderState, activePath)
            }
        }
    }
    // Both Cancel and outside taps are blocked while busy, and the last error is shown inside the
    // dialog.
    confirmation?.let { current ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirmation = null },
            confirmButton = {
                Button(
                    onClick = {
                        run {
                            // confirmAction receives confirmationState and openOrderState so that
                            // it can close the dialog and the order sheet itself.
                            confirmAction(current, model, state, selectedModuleState, menuCategoryState, filterState, searchState, selectedDateState, selectedFloorIdState, recordsState, lookupsState, confirmationState, openOrderState, activePath, menuPageState, menuPageSize, menuTotalCount)
                        }
                    },
                    enabled = !busy
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { confirmation = null }, enabled = !busy) { Text("Cancel") } },
            title = { Text(current.message) },
            text = { if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error) }
        )
    }
    // The sheet stays open until Close, and the checkout and cleanup actions set openOrder to
    // null.
    openOrder?.let { order ->
        val id = order.text("id")
        // Items, table, status, expenses and checkout can be changed only while the order is not
        // Completed, Cancelled or CheckoutRequested.
        val editable = !listOf("Completed", "Cancelled", "CheckoutRequested").contains(order.text("status"))
        FormSheet(
            title = "Order #$id", busy = busy, onDismiss = { openOrder = null },
            dismissLabel = "Close",
            content = {
                ManagementScreenOrderItems(order, editable, id, busyState, editorState, confirmationState).Content()
            }
        ) {
            // Setting printDocument opens the print dialog below with a kitchen ticket built from
            // this order and the first settings row.
            OutlinedButton({ printDocument = receiptDocument(order, lookups["settings"]?.firstOrNull(), kitchen = true) }, enabled = !busy) {
                Text("Kitchen ticket")
            }
            ManagementScreenCheckoutActions(editable, order, busyState, checkoutOrderState, lookupsState, printDocumentState).Content()
        }
    }
    // This opens without a document, for the printer settings. The dialog below opens with a
    // prepared document.
    if (showBluetooth) {
        BluetoothPrintDialog(shop = state.shop, onDismiss = { showBluetooth = false })
    }
    printDocument?.let { document ->
        BluetoothPrintDialog(document, state.shop, onDismiss = { printDocument = null })
    }
    // An order counts as takeaway only when isTakeaway reads "true", in any letter case.
    checkoutOrder?.let { order ->
        val isTakeaway = order.text("isTakeaway").equals("true", ignoreCase = true)
        // The delivery charge only applies to takeaway orders.
        val deliveryAmount = if (isTakeaway) delivery.toDoubleOrNull() ?: 0.0 else 0.0
        // The settings may be null here. The complete buttons receive an empty JsonObject in that
        // case.
        val settings = lookups["settings"]?.firstOrNull()
        // Worked example: items 1000 with 10% discount gives 100 off. Charges 50 plus service 20
        // make preDiscount 970. Table charge 30 and delivery 0 make payable 1000. At 5% tax that
        // adds 50, so the total shown is 1050. Tax is taken on payable, so all charges are taxed.
        val items = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
        // Charges already attached to the order come from its expenses, and amounts that are not
        // numbers count as 0.
        val itemLevelCharges = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
        // The discount is a percentage of the item total only, never of any charge.
        val discountAmount = (discount.toDoubleOrNull() ?: 0.0) * items / 100.0
        val preDiscount = items - discountAmount + itemLevelCharges + (serviceCharge.toDoubleOrNull() ?: 0.0)
        // Clamped at 0, so a service charge of -50 on an empty order shows 0 payable and 0 tax.
        // Input like that also makes valid false.
        val payable = (preDiscount + (tableCharge.toDoubleOrNull() ?: 0.0) + deliveryAmount).coerceAtLeast(0.0)
        val taxAmount = (taxRatePercent.toDoubleOrNull() ?: 0.0) * payable / 100.0
        // Billing needs all five fields to parse as numbers. Service charge, table charge and delivery must
        // not be negative, and discount and tax must lie in 0..100. Delivery is checked even when
        // its field is hidden for dine-in orders.
        val valid = listOf(serviceCharge, tableCharge, delivery, discount, taxRatePercent).all { it.toDoubleOrNull() != null } &&
            listOf(serviceCharge, tableCharge, delivery).all { (it.toDoubleOrNull() ?: -1.0) >= 0.0 } &&
            listOf(discount, taxRatePercent).all { (it.toDoubleOrNull() ?: -1.0) in 0.0..100.0 }
        FormSheet(
            title = "Checkout \u00b7 Table ${order.text("tableNumber")}",
            busy = busy,
            onDismiss = { checkoutOrder = null },
            content = {
                ManagementCheckoutContent(order, tableChargeState, serviceChargeState, isTakeaway, deliveryState, discountState, taxRatePercentState, items, itemLevelCharges, discountAmount, taxAmount, settings, payable, valid, errorState)()
            }
        ) {
            // Complete, or complete and print the receipt; both post the checkout and reload. Cleanup
            // only closes the order without a bill.
            CheckoutCompleteButtons(
                valid, scope, model, order, tableChargeState, serviceChargeState, deliveryAmount, discountState, taxRatePercentState, state,
                settings ?: JsonObject(), activePath, selectedModuleState, menuCategoryState, filterState, menuPageState, selectedDateState,
                menuTotalCount, selectedFloorIdState, busyState, checkoutOrderState, openOrderState, printDocumentState, searchState,
                menuPageSize, lookupsState, recordsState, errorState
            )
            // If cleanupOrder throws, run skips the remaining lines, so both sheets stay open and
            // the error is set.
            OutlinedButton(
                onClick = {
                    run {
                        model.cleanupOrder(order)
                        checkoutOrder = null
                        openOrder = null
                        refresh()
                    }
                },
                enabled = !busy
            ) { Text("Cleanup only") }
        }
    }
    // The inventory list is empty until the fetch in the effect above finishes. Dismissing is
    // ignored while a save runs.
    ingredientsItem?.let { item ->
        RecipeEditor(
            menuItem = item,
            inventory = lookups["inventory"] ?: emptyList(),
            canEdit = !busy,
            error = errorMessage,
            onDismiss = { if (!busy) ingredientsItem = null },
            onSave = { ingredients ->
                run {
                    // saveItemAndReload receives ingredientsItemState so that it can close the
                    // editor, and it also gets the holders it needs to reload the current path.
                    saveItemAndReload(item, ingredients, model, state, ingredientsItemState, activePath, selectedModuleState, menuCategoryState, filterState, searchState, menuPageSize, menuPageState, selectedDateState, menuTotalCount, lookupsState, selectedFloorIdState, recordsState)
                }
            }
        )
    }
}
