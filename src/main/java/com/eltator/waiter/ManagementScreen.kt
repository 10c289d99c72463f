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
    // Nothing is drawn until a waiter is signed in.
    val waiter = state.waiter ?: return
    // Without manage rights, only the Orders module is offered.
    val modules = remember(waiter.role) {
        managementModules.filter { waiter.canManage || it.title in listOf("Orders") }
    }
    // The selected module resets when a different waiter signs in.
    var selectedModule by remember(waiter.id) { mutableStateOf(modules.first()) }
    var reportType by remember { mutableStateOf("sales-summary") }
    var reportDays by remember { mutableStateOf("30") }
    var records by remember { mutableStateOf(emptyList<JsonObject>()) }
    var data by remember { mutableStateOf(emptyMap<String, List<JsonObject>>()) }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    // Menu paging and category reset when the shop changes.
    var menuPage by remember(state.shop) { mutableIntStateOf(1) }
    var menuCategory by remember(state.shop) { mutableStateOf<String?>(null) }
    var menuTotalPages by remember(state.shop) { mutableIntStateOf(0) }
    val menuGridState = rememberLazyGridState()
    // Filter and date reset whenever another module is chosen.
    var filter by remember(selectedModule) { mutableStateOf("All") }
    var selectedDate by remember(selectedModule) { mutableStateOf(LocalDate.now()) }
    var selectedFloorId by remember(state.shop, waiter.id) { mutableStateOf<String?>(null) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    var editor by remember { mutableStateOf<Editor?>(null) }
    var confirmation by remember { mutableStateOf<Confirmation?>(null) }
    var openOrder by remember { mutableStateOf<JsonObject?>(null) }
    var checkoutOrder by remember { mutableStateOf<JsonObject?>(null) }
    // The checkout fields reset to "0" whenever a different order is checked out.
    var serviceCharge by remember(checkoutOrder) { mutableStateOf("0") }
    var tip by remember(checkoutOrder) { mutableStateOf("0") }
    var delivery by remember(checkoutOrder) { mutableStateOf("0") }
    var discount by remember(checkoutOrder) { mutableStateOf("0") }
    // Tax starts from the first settings record's taxRate, or "0" when that is missing or blank.
    // It resets when the order or settings change.
    var taxRatePercent by remember(checkoutOrder, data["settings"]) {
        mutableStateOf(data["settings"]?.firstOrNull()?.let { it.text("taxRate") }.orEmpty().ifBlank { "0" })
    }
    var ingredientsItem by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var showBluetooth by remember { mutableStateOf(false) }
    var printDocument by remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    var csvContent by remember { mutableStateOf("") }
    // A cancelled picker returns a null uri and writes nothing. A write failure shows its message
    // as the error text.
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) runCatching {
            context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)
                ?.use { it.write(csvContent) }
        }.onFailure { errorMessage = it.message.orEmpty() }
    }
    var imageTarget by remember { mutableStateOf<JsonObject?>(null) }
    // The path depends on the current module state and also drives the CSV export. Report days
    // outside 1..365 are clamped, and non-numeric input falls back to 30. The UTC offset is sent
    // in minutes, so +05:30 gives 330.
    val activePath: String = when (selectedModule.title) {
        "Dashboard" -> dashboardPath(selectedDate)
        "Menu" -> {
            val category = menuCategory?.let { "&categoryId=$it" }.orEmpty()
            // The search text is trimmed and URL-encoded so spaces and symbols survive the query
            // string.
            val query = if (search.isBlank()) "" else "&search=${URLEncoder.encode(search.trim(), "UTF-8")}"
            val available = when (filter) {
                "Available" -> "&available=true"
                "Unavailable" -> "&available=false"
                else -> ""
            }
            "menuitems/page?page=$menuPage&pageSize=24$category$query$available"
        }
        "Reports" -> "reports/$reportType?days=${reportDays.toIntOrNull()?.coerceIn(1, 365) ?: 30}&utcOffsetMinutes=${OffsetDateTime.now().offset.totalSeconds / 60}"
        else -> selectedModule.path
    }

    // Launches a background action while the screen shows as busy and reports a failure as the error text.
    fun run(action: suspend () -> Unit) {
        // busy is a single flag, and errorMessage keeps the last failure until it is replaced.
        scope.launch {
            busy = true
            runCatching { action() }.onFailure { errorMessage = model.errorText(it) }
            busy = false
        }
    }

    // Menu uses the paged endpoint and records the page count. Other modules fetch the full list.
    // On failure the previous records stay on screen.
    suspend fun refresh() {
        busy = true
        runCatching {
            if (selectedModule.title == "Menu") {
                val page = model.getPage(activePath)
                menuTotalPages = page.totalPages
                records = page.data
            } else {
                records = model.getArray(activePath)
            }
        }.onFailure { errorMessage = model.errorText(it) }
        busy = false
    }

    fun recordFilter(record: JsonObject): String = when (selectedModule.title) {
        "Expenses" -> record.text("type")
        else -> record.text("status")
    }

    // The target is cleared before uploading so a later pick never reuses an old record. A
    // cancelled pick uploads nothing.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = imageTarget
        imageTarget = null
        if (uri != null && target != null) {
            run {
                model.uploadImage(state.shop, target, context.contentResolver, uri)
                refresh()
            }
        }
    }
    // The date is a key only on Dashboard, and search and filter only on Menu, because only those
    // paths include them. Elsewhere they filter locally, and passing null keeps typing from
    // triggering a fetch.
    LaunchedEffect(
        selectedModule, reportType, reportDays,
        if (selectedModule.title == "Dashboard") selectedDate else null,
        menuPage, menuCategory,
        if (selectedModule.title == "Menu") search else null,
        if (selectedModule.title == "Menu") filter else null
    ) { refresh() }
    // Changing page or category returns the menu grid to the top.
    LaunchedEffect(menuPage, menuCategory) {
        if (selectedModule.title == "Menu") menuGridState.scrollToItem(0)
    }
    // Shared management data loads once per waiter.
    LaunchedEffect(waiter.id) {
        runCatching { data = model.loadManagementData(state.shop, waiter) }
            .onFailure { errorMessage = model.errorText(it) }
    }
    LaunchedEffect(editor) {
        val current = editor ?: return@LaunchedEffect
        // Editor lookups are merged into the shared data, and returned keys replace existing ones.
        runCatching { data = data + model.loadEditorData(state.shop, current.path) }
            .onFailure { errorMessage = model.errorText(it) }
    }
    LaunchedEffect(ingredientsItem) {
        if (ingredientsItem == null) return@LaunchedEffect
        // Inventory is reloaded each time the recipe editor opens, so stock choices stay current.
        runCatching { data = data + ("inventory" to model.getArray("inventory")) }
            .onFailure { errorMessage = model.errorText(it) }
    }

    // On Tables, choosing a floor limits the list to that floor's tables.
    val floorRecords = when {
        selectedModule.title == "Tables" && selectedFloorId != null -> records.filter { it.text("floorId") == selectedFloorId }
        else -> records
    }
    // Orders and Expenses show only records whose date equals the selected day.
    val displayed = if (selectedModule.title in listOf("Orders", "Expenses")) {
        floorRecords.filter { managementRecordDate(selectedModule.title, it) == selectedDate }
    } else {
        floorRecords
    }
    val floors = data["floors"] ?: emptyList()
    val floor = floors.firstOrNull { it.text("id") == selectedFloorId }
    val filterOptions = if (selectedModule.title == "Menu") {
        listOf("All", "Available", "Unavailable")
    } else {
        // Filter choices come from the values present on the shown records, with "All" first and
        // blanks dropped. Expenses use type, everything else uses status.
        listOf("All") + displayed.map { recordFilter(it) }.filter { it.isNotBlank() }.distinct()
    }
    // Menu search and availability are already applied by the server through activePath, so they
    // are not applied again here.
    val visible = if (selectedModule.title == "Menu") {
        displayed
    } else {
        // Cancelled orders are hidden under "All" and appear only when the filter is set to
        // "Cancelled" itself.
        displayed.filter {
            recordText(it).contains(search, ignoreCase = true) &&
                (filter == "All" || recordFilter(it) == filter) &&
                (selectedModule.title != "Orders" || filter != "All" || it.text("status") != "Cancelled")
        }
    }
    // The bar scale is the largest ordersServed for the waiter-kpis report, otherwise the largest
    // quantity, and 0 when there are no records.
    val chartMax = records.maxOfOrNull {
        number(it, if (reportType == "waiter-kpis") "ordersServed" else "quantity").toFloat()
    } ?: 0f

    // Drawer gestures are off while busy, so the module cannot change mid-request.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = !busy,
        drawerContent = {
            ManagementDrawer(
                modules = modules,
                selected = selectedModule,
                disabled = busy,
                onSelect = {
                    selectedModule = it
                    search = ""
                    if (it.title != "Menu") {
                        // Leaving Menu resets its paging, and search is cleared on every switch.
                        menuPage = 1
                        menuCategory = null
                    }
                    scope.launch { drawerState.close() }
                }
            )
        }
    ) {
        Content("Management", {
            FilledTonalIconButton(
                onClick = { scope.launch { drawerState.open() } },
                enabled = !busy
            ) { Icon(FeatherIcon.Menu, "Open management modules") }
            TextButton(onClick = onService) { Text("Service") }
        }) { viewportWidth, _ ->
            val compactViewport = viewportWidth < 720.dp
            // The picker fills the padded width but stays between 280dp and 460dp.
            val pickerWidth = (viewportWidth - AppTokens.ScreenPadding * 2).coerceIn(280.dp, 460.dp)
            Column(
                Modifier.fillMaxSize().padding(AppTokens.ScreenPadding), Arrangement.spacedBy(AppTokens.Spacing),
                horizontalAlignment = if (compactViewport) Alignment.Start else Alignment.CenterHorizontally
            ) {
                Controls(
                    selectedModule, reportType, { reportType = it }, exportPadding = compactViewport,
                    days = reportDays, onDays = { reportDays = it }, search = search, onSearch = { search = it },
                    filter = filter, filters = filterOptions, onFilter = { filter = it }, selectedDate = selectedDate,
                    onDate = { selectedDate = it },
                    floors = floors, selectedFloor = floor, pickerWidth = pickerWidth,
                    onFloor = { selectedFloorId = it }, onExportActive = { bluetooth ->
                    if (bluetooth) {
                        showBluetooth = true
                    } else {
                        run {
                            // csvContent must be set before the launch because the document
                            // callback writes whatever it holds then. The export uses the server
                            // query only, not the local text or status filters. A module titled
                            // "Menu" saves as "menu-export.csv".
                            csvContent = model.csvDocument(model.download(activePath))
                            csvLauncher.launch("${selectedModule.title.lowercase().replace(" ", "-")}-export.csv")
                        }
                    }
                }
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing)) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(38.dp))
                    }
                    // The chart appears only when some record has neither a status nor a quantity.
                    // It plots the last 7 records, labelled by day, then economicDate, then "Day".
                    records.any { !it.has("status") && !it.has("quantity") }.let {
                        if (it) DataLineChart(
                            records.takeLast(7).map { record ->
                                record.text("day").ifBlank { record.text("economicDate").ifBlank { "Day" } } to
                                    number(record, if (reportType == "waiter-kpis") "ordersServed" else "quantity")
                            },
                            Modifier.weight(1f)
                        )
                    }
                }
                when (organizerModeForWidth(viewportWidth)) {
                    OrganizerMode.Cards -> BoxWithConstraints(Modifier.fillMaxSize()) {
                        val wide = maxWidth > 900.dp
                        // On Menu wider than 900dp, cards use a fixed 4-column grid. Otherwise a
                        // list is shown, capped at 772dp and centred for a wide Menu.
                        if (wide && selectedModule.title == "Menu") LazyVerticalGrid(
                            GridCells.Fixed(4), Modifier.fillMaxWidth(), state = menuGridState,
                            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing),
                            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing)
                        ) {
                            // The key falls back to shopId when id is blank. Lazy lists require
                            // every key to be unique within the list.
                            items(visible, key = { it.text("id").ifBlank { it["shopId"]?.asInt?.toString().orEmpty() } }) {
                                RecordCard(
                                    selectedModule, it, data, model, state, wide, chartMax, compact = true,
                                    onSaved = { scope.launch { refresh() } }, onConfirm = { confirmation = it },
                                    onOpen = { openOrder = it }, onEdit = { editor = it },
                                    onIngredients = { ingredientsItem = it },
                                    onImage = { imageTarget = it; imageLauncher.launch("image/*") }
                                )
                            }
                        }
                        else LazyColumn(
                            if (wide && selectedModule.title == "Menu") Modifier.widthIn(max = 772.dp) else Modifier,
                            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing),
                            horizontalAlignment = if (wide && selectedModule.title == "Menu") Alignment.CenterHorizontally else Alignment.Start
                        ) {
                            items(visible, key = { it.text("id").ifBlank { it["shopId"]?.asInt?.toString().orEmpty() } }) {
                                RecordCard(
                                    selectedModule, it, data, model, state, wide, chartMax, compact = wide,
                                    onSaved = { scope.launch { refresh() } }, onConfirm = { confirmation = it },
                                    onOpen = { openOrder = it }, onEdit = { editor = it },
                                    onIngredients = { ingredientsItem = it },
                                    onImage = { imageTarget = it; imageLauncher.launch("image/*") }
                                )
                            }
                        }
                    }
                    OrganizerMode.Rows -> BoxWithConstraints(Modifier.fillMaxSize()) {
                        // From 1100dp, rows use a 420dp minimum column width instead of 520dp,
                        // which fits more columns.
                        val wideRows = maxWidth >= 1100.dp
                        LazyVerticalGrid(
                            GridCells.Adaptive(if (wideRows) 420.dp else 520.dp),
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing),
                            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing)
                        ) {
                            items(
                                visible,
                                key = { record -> record.text("id").ifBlank { record["shopId"]?.asInt?.toString().orEmpty() } }
                            ) { record ->
                                RecordCard(
                                    module = selectedModule, record = record, data = data, model = model,
                                    ui = state, tablet = true, maxValue = chartMax, compact = !wideRows,
                                    onSaved = { scope.launch { refresh() } }, onConfirm = { confirmation = it },
                                    onOpen = { openOrder = it }, onEdit = { editor = it },
                                    onIngredients = { ingredientsItem = it },
                                    onImage = { imageTarget = it; imageLauncher.launch("image/*") }
                                )
                            }
                        }
                    }
                    OrganizerMode.Table -> VersaDataTable(
                        columns = managementTableColumns(selectedModule),
                        rows = visible,
                        modifier = Modifier.fillMaxSize(),
                        expandedContent = { record ->
                            RecordCard(
                                module = selectedModule,
                                record = record,
                                data = data,
                                model = model,
                                ui = state,
                                tablet = true,
                                maxValue = chartMax,
                                compact = false,
                                onSaved = { scope.launch { refresh() } },
                                onConfirm = { confirmation = it },
                                onOpen = { openOrder = it },
                                onEdit = { editor = it },
                                onIngredients = { ingredientsItem = it },
                                onImage = { imageTarget = it; imageLauncher.launch("image/*") }
                            )
                        }
                    )
                }
                // The pagination bar appears only when the menu spans more than one page.
                if (selectedModule.title == "Menu" && menuTotalPages > 1) PaginationBar(menuPage, menuTotalPages) { menuPage = it }
                errorMessage.takeIf(String::isNotBlank)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
    // The ingredient callbacks are offered only for menuitems and inventory paths, and variants
    // only for menuitems.
    editor?.let { current ->
        RecordEditor(
            editor = current, data = data, busy = busy, error = errorMessage, onDismiss = { if (!busy) editor = null },
            loadIngredients = if (current.path.substringBefore('/') in setOf("menuitems", "inventory")) {
                { id -> model.loadIngredients(state.shop, id, data) }
            } else null,
            loadVariants = if (current.path.substringBefore('/') == "menuitems") {
                { id -> model.loadVariants(state.shop, id, data) }
            } else null,
            saveIngredient = if (current.path.substringBefore('/') in setOf("menuitems", "inventory")) {
                { id, ingredient -> model.saveIngredient(state.shop, id, ingredient) }
            } else null,
            deleteIngredient = if (current.path.substringBefore('/') in setOf("menuitems", "inventory")) {
                { id -> model.deleteIngredient(state.shop, id) }
            } else null
        ) { body ->
            run {
                // On success the editor and any open order close before reloading. On failure the
                // editor stays open and shows the error.
                model.submitEntity(state.shop, current.path, current.initial, body)
                editor = null
                openOrder = null
                refresh()
            }
        }
    }
    // The dialog cannot be dismissed while an action is running.
    confirmation?.let { current ->
        AlertDialog(
            onDismissRequest = { if (!busy) confirmation = null },
            confirmButton = {
                Button(
                    onClick = {
                        run {
                            // If the action fails, the dialog stays open with the error shown.
                            model.runOrderAction(current.order, current.action)
                            confirmation = null
                            openOrder = null
                            refresh()
                        }
                    },
                    enabled = !busy
                ) { Text(current.action) }
            },
            dismissButton = { TextButton(onClick = { confirmation = null }, enabled = !busy) { Text("Cancel") } },
            title = { Text("${current.action} order?") },
            text = { if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error) }
        )
    }
    openOrder?.let { order ->
        val id = order.text("id")
        // Edit, cancel and checkout are offered only while the order is not Completed, Cancelled
        // or CheckoutRequested.
        val openStatuses = !listOf("Completed", "Cancelled", "CheckoutRequested").contains(order.text("status"))
        FormSheet(
            title = "Order #$id", busy = busy, onDismiss = { openOrder = null },
            dismissLabel = "Close",
            content = {
                Text("Table ${order.text("tableNumber").ifBlank { "Takeaway" }}")
                Text("${order.text("tableShape")} - Capacity ${order["tableSeats"]?.asInt?.toString().orEmpty()}")
                Text("Assistant captain: ${order.text("assignedCaptainName").ifBlank { "Unassigned" }}")
                Text(order.text("timestamp").orDash())
                aggregateOrderItems(order).forEach { item ->
                    Text("${item.quantity} × ${item.menuItemName} (${item.categoryName})")
                    Text(money(item.subtotal))
                }
                Text("Total ${money(number(order, "orderTotal"))}")
                if (openStatuses) Button({ editor = Editor("orders", "Update order", order) }, enabled = !busy) { Text("Edit") }
                if (openStatuses) OutlinedButton(
                    { confirmation = Confirmation(order, "Cancel", "Cancelled") },
                    enabled = !busy
                ) { Text("Cancel") }
                order.getAsJsonArray("orderItems")?.forEach { item ->
                    val element = item.asJsonObject
                    Text(element.text("itemName"))
                    Text("${element.text("categoryName")} - ${money(number(element, "subtotal"))}")
                }
                Text("Expenses", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
                order.getAsJsonArray("expenses")?.forEach { item ->
                    val element = item.asJsonObject
                    Text(element.text("type"))
                    Text(money(number(element, "amount")))
                }
            }
        ) {
            // The kitchen ticket is printed through the Bluetooth dialog.
            OutlinedButton({ printDocument = orderKitchenTicketDocument(order, data) }, enabled = !busy) {
                Text("Kitchen ticket")
            }
            if (openStatuses) Button({ checkoutOrder = order }, enabled = !busy) { Text("Checkout & cleanup") }
        }
    }
    // This opens without a document, for the export action. The dialog below opens with a prepared
    // document.
    if (showBluetooth) {
        BluetoothPrintDialog(shop = state.shop, onDismiss = { showBluetooth = false })
    }
    printDocument?.let { document ->
        BluetoothPrintDialog(document, state.shop, onDismiss = { printDocument = null })
    }
    checkoutOrder?.let { order ->
        val isTakeaway = order.text("isTakeaway").equals("true", ignoreCase = true)
        // The delivery charge only applies to takeaway orders.
        val deliveryAmount = if (isTakeaway) delivery.toDoubleOrNull() ?: 0.0 else 0.0
        val settings = data["settings"]?.firstOrNull()
        // Worked example: items 1000 with 10% discount gives 100 off. Charges 50 plus service 20
        // make preDiscount 970. Tip 30 and delivery 0 make payable 1000. At 5% tax that adds 50,
        // so the total shown is 1050. Tax is taken on payable, so tip and delivery are taxed too.
        val items = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
        val itemLevelCharges = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
        val discountAmount = (discount.toDoubleOrNull() ?: 0.0) * items / 100.0
        val preDiscount = items - discountAmount + itemLevelCharges + (serviceCharge.toDoubleOrNull() ?: 0.0)
        // A payable below zero, for example from a large discount, is clamped to 0 before tax is
        // applied.
        val payable = (preDiscount + (tip.toDoubleOrNull() ?: 0.0) + deliveryAmount).coerceAtLeast(0.0)
        val taxAmount = (taxRatePercent.toDoubleOrNull() ?: 0.0) * payable / 100.0
        // Billing needs all five fields to parse as numbers. Service charge, tip and delivery must
        // not be negative, and discount and tax must lie in 0..100. Delivery is checked even when
        // its field is hidden for dine-in orders.
        val valid = listOf(serviceCharge, tip, delivery, discount, taxRatePercent).all { it.toDoubleOrNull() != null } &&
            listOf(serviceCharge, tip, delivery).all { (it.toDoubleOrNull() ?: -1.0) >= 0.0 } &&
            listOf(discount, taxRatePercent).all { (it.toDoubleOrNull() ?: -1.0) in 0.0..100.0 }
        FormSheet(
            title = "Checkout \u00b7 Table ${order.text("tableNumber")}",
            busy = busy,
            onDismiss = { checkoutOrder = null },
            content = {
                OutlinedTextField(
                    taxRatePercent,
                    { taxRatePercent = it },
                    label = { Text("Tax % (from current settings)") },
                    isError = taxRatePercent.toDoubleOrNull() == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth()
                )
                listOf("Service charge" to serviceCharge, "Tip" to tip, "Delivery charge" to delivery, "Discount %" to discount)
                    .filter { (label, _) -> isTakeaway || label != "Delivery charge" }
                    .forEach { (label, value) ->
                        val set: (String) -> Unit = when (label) {
                            "Service charge" -> { text -> serviceCharge = text }
                            "Tip" -> { text -> tip = text }
                            "Delivery charge" -> { text -> delivery = text }
                            else -> { text -> discount = text }
                        }
                        // isError only flags text that is not a number; range checks are left to
                        // the valid flag that gates the bill button.
                        OutlinedTextField(
                            value, set, label = { Text(label) }, prefix = { Text("₹") },
                            isError = value.toDoubleOrNull() == null,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                Text("Items ${money(items)}")
                Text("Charges ${money(itemLevelCharges)}")
                Text("Discount ${money(discountAmount)}")
                Text("Tax ${money(taxAmount)}")
                Text("Total ${money(payable + taxAmount)}")
                if (errorMessage.isNotBlank()) Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }
        ) {
            Button(
                onClick = {
                    run {
                        // The returned bill opens the print dialog. Delivery is passed as a
                        // number, already 0 for dine-in orders.
                        printDocument = model.checkout(
                            state.shop, order, serviceCharge, tip, deliveryAmount, discount, taxRatePercent, settings
                        )
                        checkoutOrder = null
                        openOrder = null
                        refresh()
                    }
                },
                enabled = valid && !busy
            ) { Text("Generate bill") }
            OutlinedButton(
                onClick = {
                    run {
                        // This closes the order without producing a bill.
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
    ingredientsItem?.let { item ->
        RecipeEditor(
            item = item,
            stock = data["inventory"] ?: emptyList(),
            busy = busy,
            error = errorMessage,
            onDismiss = { if (!busy) ingredientsItem = null },
            onSave = { ingredients ->
                run {
                    // On success the recipe editor closes and the list reloads. On failure it
                    // stays open with the error.
                    model.saveRecipe(state.shop, item, ingredients)
                    ingredientsItem = null
                    refresh()
                }
            }
        )
    }
}
