/*
 * Compose screens of a restaurant waiter app. WaiterApp reads UiState from WaiterViewModel and,
 * together with its own navigation state, picks one screen: login while nobody is signed in,
 * management for cashiers, the table grid, or the menu and order screen for a table or for
 * takeaway. The selected table, the management flag and the chosen floor live in WaiterApp and are
 * passed down as MutableStates or callbacks. Every server action is a WaiterViewModel call whose
 * outcome comes back through UiState. An order moves from counter cards to categories to cart
 * lines, then through CartDialog's totals into model.order; confirmed takeaway orders continue to
 * kitchen receipt printing.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay

/**
 * Orange is the shared accent for focused fields, prices, the takeaway button and the shop label;
 * the other colours serve the dark login surface and its fields.
 */
internal val Orange = Color(0xFFF79A37)
private val Dark = Color(0xFF101417)
private val LoginFieldBorder = Color(0xFF6D7A80)
internal val LoginFieldHint = Color(0xFFAAB4B8)
internal val Cream = Color(0xFFFFF8E1)

/**
 * Checked in priority order. An open table closes first. A cashier on the management view goes to
 * table service. Otherwise the user is asked to confirm exit. The third argument receives
 * showManagement from WaiterApp.
 */
fun backNavigation(
    selectedTable: Boolean,
    canCashier: Boolean,
    management: Boolean,
) = when {
    // An open table always wins, even for a cashier whose management flag is still true.
    selectedTable -> BackNavigation.CLOSE_TABLE
    // A cashier already in table service has management false and falls through to the exit
    // prompt. Any non-cashier always gets the prompt when no table is open.
    canCashier && management -> BackNavigation.OPEN_TABLE_SERVICE
    else -> BackNavigation.CONFIRM_EXIT
}

/**
 * Field colours shared by the login fields and the cart dialog inputs: white text, Orange when
 * focused, grey border and labels otherwise.
 */
@Composable
internal fun loginFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Orange,
    focusedBorderColor = Orange,
    unfocusedBorderColor = LoginFieldBorder,
    focusedLabelColor = Orange,
    unfocusedLabelColor = LoginFieldHint,
    focusedSupportingTextColor = LoginFieldHint,
    unfocusedSupportingTextColor = LoginFieldHint,
)

@Composable
fun WaiterApp(model: WaiterViewModel = viewModel()) {
    // The State object is kept as well as its value because syncLanguage receives the State itself
    // rather than a snapshot.
    val ui = model.ui.collectAsStateWithLifecycle()
    val state by ui
    val context = LocalContext.current
    // Private preferences file that holds the shop id between launches, read once when the shop
    // state is created and written each time a shop is saved.
    val preferences = remember { context.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE) }
    // Starts from the stored "shop_id", or empty when none is stored, and survives recreation
    // through rememberSaveable.
    var shop by rememberSaveable { mutableStateOf(preferences.getString("shop_id", "").orEmpty()) }
    // Null shows the tables screen. A Table with id 0 stands for takeaway, and any other table
    // opens its order screen.
    var selected by remember { mutableStateOf<Table?>(null) }
    // Held as a MutableState object so CancelExitButton can reset the prompt itself.
    val exitPromptState = remember { mutableStateOf(false) }
    var exitPrompt by exitPromptState
    // Owned here, so the chosen floor outlives the tables screen while a table is open. Resets to
    // the first floor whenever the floor list changes; 0 (no floors) shows every table.
    val selectedFloor = remember(state.floors) { mutableIntStateOf(state.floors.firstOrNull()?.id ?: 0) }
    // Keyed on the waiter id, so each login or logout starts again on the management view. Only
    // cashiers are ever routed there.
    var showManagement by remember(state.waiter?.id) { mutableStateOf(true) }

    // Runs once with the initial language and again on every change, so the stored value and the
    // app locale follow the UI state; a blank language leaves both alone.
    LaunchedEffect(state.language) {
        syncLanguage(preferences, ui)
    }
    // Clears any open table whenever the signed-in waiter changes, so a new login never lands
    // inside the previous user's table.
    LaunchedEffect(state.waiter?.id) { selected = null }
    // Enabled only while someone is signed in, so back on the login screen falls through to the
    // system default.
    BackHandler(enabled = state.waiter != null) {
        // The open-table check comes first. For example, a cashier with a table open and
        // management still true gets CLOSE_TABLE.
        when (backNavigation(selected != null, state.waiter?.canCashier == true, showManagement)) {
            BackNavigation.CLOSE_TABLE -> selected = null
            BackNavigation.OPEN_TABLE_SERVICE -> showManagement = false
            BackNavigation.CONFIRM_EXIT -> exitPrompt = true
        }
    }
    when {
        // The save callback updates the in-memory shop and persists it, so the next launch
        // pre-fills the same shop id.
        state.waiter == null -> LoginScreen(model, state, shop) {
            shop = it
            preferences.edit().putString("shop_id", it).apply()
        }
        // A cashier sees management until its callback clears the flag; the tables screen's
        // management button sets it back.
        state.waiter?.canCashier == true && showManagement -> ManagementScreen(model, state) { showManagement = false }
        // Takeaway opens a placeholder Table whose ids are 0; MenuOrderScreen treats table id 0 as
        // takeaway and sends no table id with the order.
        selected == null -> TablesScreen(model, state, selectedFloor, { selected = it }, {
            selected = Table(0, 0, 0, "Takeaway")
        }) { showManagement = true }
        else -> MenuOrderScreen(selected!!, state, model) { selected = null }
    }
    // The exit prompt raised by back navigation. ExitButton and CancelExitButton return functions
    // that are invoked at once to fill the dialog's button slots.
    if (exitPrompt) {
        AlertDialog(
            onDismissRequest = { exitPrompt = false },
            title = { Text(stringResource(R.string.confirm_exit_title)) },
            text = { Text(stringResource(R.string.confirm_exit_message)) },
            confirmButton = { ExitButton(context)() },
            dismissButton = { CancelExitButton(exitPromptState)() },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoginScreen(model: WaiterViewModel, state: UiState, currentShop: String, saveShop: (String) -> Unit) {
    // Seeded once from currentShop with no key, so later changes to the saved shop do not
    // overwrite what the user is typing.
    val shop = rememberSaveable { mutableStateOf(currentShop) }
    // Keyed on the connected shop, so the PIN is cleared each time the shop changes.
    val pin = rememberSaveable(state.shop) { mutableStateOf("") }
    val staffMenuOpen = remember { mutableStateOf(false) }
    // Also reset when the shop changes, to the first staff member's id, or 0 when the staff list
    // is empty.
    val selectedUserId = rememberSaveable(state.shop) {
        mutableIntStateOf(state.staffMembers.firstOrNull()?.id ?: 0)
    }
    // Opens the dialog with this device's server connection QR for other stations to scan.
    var showServerQr by remember { mutableStateOf(false) }
    // pendingQr and pendingServer together drive the apply-connection confirmation below; clearing
    // pendingQr alone is enough to hide it.
    var pendingQr by remember { mutableStateOf<String?>(null) }
    // Any leftover value is replaced by the next successful scan, so a dismissed dialog cannot
    // reappear with an older server.
    var pendingServer by remember { mutableStateOf<ServerProfile?>(null) }
    // Scan results arrive here. A null contents, as when no code was read, does nothing, and a
    // payload that ServerProfile.parse rejects is reported through the view model's connection
    // error.
    val scanLauncher = rememberLauncherForActivityResult(
        ScanContract(),
    ) { result ->
        result.contents?.let { contents ->
            runCatching { ServerProfile.parse(contents) }
                .onSuccess {
                    // Both the raw text and the parsed profile are kept. The dialog needs the
                    // profile, and pairServer gets the raw text.
                    pendingQr = contents
                    pendingServer = it
                }
                .onFailure { model.reportConnectionError(it.message ?: "Invalid Versa server QR.") }
        }
    }
    // Shown only when both the raw QR and its parsed profile are set. Yes saves the scanned shop
    // id before pairing, and both buttons clear pendingQr to close it.
    pendingQr?.let { qr ->
        pendingServer?.let { server ->
            AlertDialog(
                onDismissRequest = { pendingQr = null },
                title = { Text(stringResource(R.string.apply_connection_confirm_title)) },
                text = {
                    Text(
                        "${server.shopId}\nServer: ${server.endpoint}\n\n" +
                            stringResource(R.string.apply_connection_confirm_body),
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        saveShop(server.shopId)
                        model.pairServer(qr)
                        pendingQr = null
                    }) { Text(stringResource(R.string.yes)) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingQr = null }) { Text(stringResource(R.string.no)) }
                },
            )
        }
    }
    // Falls back to the first staff member when the remembered id is not in the current list, and
    // is null only when the list is empty.
    val selectedStaff = state.staffMembers.firstOrNull { it.id == selectedUserId.intValue }
        ?: state.staffMembers.firstOrNull()
    // Everything below sits on the Dark surface that the login field colours are designed against.
    Surface(Modifier.fillMaxSize(), color = Dark) {
        Column(
            Modifier.padding(28.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // Language chips. The selected chip follows state.language, so it changes only after
            // applyLanguage updates the UI state.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                FilterChip(state.language == "en-US", onClick = {
                    model.applyLanguage("en-US")
                }, label = { Text(stringResource(R.string.english)) })
                FilterChip(state.language == "my-MM", onClick = {
                    model.applyLanguage("my-MM")
                }, label = { Text(stringResource(R.string.myanmar)) })
            }
            // Shop code, local server QR scan, staff choice, PIN and login; the scan result comes
            // back to scanLauncher above.
            LoginScreenContent(state, scanLauncher, shop, saveShop, model, pin, selectedStaff, staffMenuOpen, selectedUserId)()
            // The dialog opens before the payload loads, so it shows a spinner until
            // serverQrPayload is non-blank, or the error if it could not load.
            Button(onClick = {
                showServerQr = true
                model.loadServerQr()
            }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                // The button is disabled while loading, so the payload cannot be requested twice
                // at once.
                Text(stringResource(R.string.show_server_qr))
            }
            // Close only hides the dialog; a payload that has already loaded stays in the UI
            // state.
            if (showServerQr) {
                AlertDialog(
                    onDismissRequest = { showServerQr = false },
                    confirmButton = { TextButton(onClick = { showServerQr = false }) { Text("Close") } },
                    title = { Text(stringResource(R.string.server_connection_qr)) },
                    text = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // An empty payload shows a spinner unless an error is set, and then
                            // the error text instead.
                            if (state.serverQrPayload.isBlank()) {
                                if (state.error.isBlank()) CircularProgressIndicator() else Text(state.error)
                            } else {
                                // The bitmap is rebuilt from the payload string for the Image.
                                Image(
                                    bitmap = serverConnectionQrBitmap(state.serverQrPayload).asImageBitmap(),
                                    contentDescription = stringResource(R.string.server_connection_qr),
                                    modifier = Modifier.size(260.dp),
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            // Caption shown under both the spinner and the QR image.
                            Text(stringResource(R.string.scan_with_other_stations))
                        }
                    },
                )
            }
        }
    }
}

/**
 * One-step sign-in fields: title, the shop label that scans a server QR, shop id, staff dropdown,
 * PIN with a visibility toggle and login. Not shown: LoginScreen shows the two-step
 * LoginScreenContent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoginFields(
    model: WaiterViewModel,
    state: UiState,
    shopState: MutableState<String>,
    pinState: MutableState<String>,
    selectedUserIdState: MutableIntState,
    selectedStaff: Staff?,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    saveShop: (String) -> Unit,
) {
    // Delegates write straight into the caller's hoisted states, so edits here are visible to
    // LoginScreen.
    var shop by shopState
    var pin by pinState
    var selectedUserId by selectedUserIdState
    Column {
        Text(stringResource(R.string.app_name), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 36.sp)
        Text(
            if (state.shop.isBlank()) stringResource(R.string.tap_shop)
            else stringResource(R.string.connected_to, state.shop),
            color = Orange,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable(enabled = !state.loading) {
                // Tapping the shop label opens the camera scanner; it is disabled while loading.
                scanLauncher.launch(
                    ScanOptions().setPrompt("Scan the Versa: Shop settings QR")
                )
            },
        )
        // Typing edits only the local value; the shop is persisted through saveShop when Login is
        // pressed.
        OutlinedTextField(shop, { shop = it }, label = { Text(stringResource(R.string.shop_id)) }, modifier = Modifier.fillMaxWidth(), colors = loginFieldColors())
        // Dropdown and PIN visibility flags are local to these fields and reset when they leave
        // composition.
        var expanded by remember { mutableStateOf(false) }
        var passwordVisible by remember { mutableStateOf(false) }
        // Tapping the anchor toggles the menu; choosing an item or dismissing closes it.
        ExposedDropdownMenuBox(expanded, { expanded = !expanded }) {
            // Read-only anchor that shows the selected staff member's name, or blank when there is
            // none.
            OutlinedTextField(selectedStaff?.fullName.orEmpty(), {}, readOnly = true, singleLine = true,
                label = { Text(stringResource(R.string.waiter_name)) }, colors = loginFieldColors(),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth())
            // Lists every staff member in UiState order.
            ExposedDropdownMenu(expanded, { expanded = false }) {
                state.staffMembers.forEach {
                    // Stores only the id; the caller recomputes selectedStaff from it on the next
                    // composition.
                    DropdownMenuItem(text = { Text(it.fullName) }, onClick = { selectedUserId = it.id; expanded = false })
                }
            }
        }
        // Each keystroke also clears any shown error, so a failed login message goes away while
        // the user retypes.
        OutlinedTextField(pin, { pin = it; model.clearError() }, label = { Text(stringResource(R.string.password)) },
            singleLine = true, colors = loginFieldColors(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    // The icon and its description flip with the visibility flag.
                    Icon(
                        if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = stringResource(
                            if (passwordVisible) R.string.hide_password else R.string.show_password,
                        ),
                        tint = LoginFieldHint,
                    )
                }
            }, modifier = Modifier.fillMaxWidth())
        // The shop is saved before login, so the stored id matches the attempted sign-in.
        Button({
            saveShop(shop)
            // The 0 fallback is never sent because the button requires a staff id above 0.
            model.login(selectedStaff?.id ?: 0, pin)
        },
            enabled = shop.isNotBlank() && pin.isNotBlank() && (selectedStaff?.id ?: 0) > 0,
            modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.login)) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TablesScreen(
    model: WaiterViewModel,
    state: UiState,
    selectedFloor: MutableIntState,
    onTable: (Table) -> Unit,
    onTakeaway: () -> Unit,
    onManagement: () -> Unit,
) {
    // Logout asks for confirmation first; the flag is local to this screen.
    var confirmLogout by remember { mutableStateOf(false) }
    // Runs each time the tables screen enters composition, which includes returning from an open
    // table, because that screen replaces this one.
    LaunchedEffect(Unit) { model.refresh() }
    // Tables and orders are refreshed quietly every 15 seconds while the tables screen is shown.
    LaunchedEffect(Unit) { while (true) { delay(15_000); model.autoRefresh() } }
    // The top bar shows shop and waiter name and holds the notification bell, the cashier-only
    // management button and logout.
    Scaffold(topBar = {
        TopAppBar(title = {
            Text("${state.shop} · ${state.waiter?.fullName.orEmpty()}")
        }, actions = {
            NotificationBell(model, state) { model.refresh() }
            if (state.waiter?.canCashier == true) {
                // onManagement sets WaiterApp's management flag, so the cashier switches back to
                // the management screen.
                TextButton(onClick = onManagement) { Text(stringResource(R.string.open_management)) }
            }
            IconButton(onClick = { confirmLogout = true }) {
                // Only opens the confirmation; model.logout runs from the dialog's Yes button.
                Icon(Icons.AutoMirrored.Filled.ExitToApp, stringResource(R.string.logout))
            }
        })
        if (confirmLogout) {
            // Yes closes the dialog before calling logout.
            AlertDialog(
                onDismissRequest = { confirmLogout = false },
                title = { Text(stringResource(R.string.logout)) },
                confirmButton = {
                    TextButton(onClick = { confirmLogout = false; model.logout() }) { Text(stringResource(R.string.yes)) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmLogout = false }) { Text(stringResource(R.string.cancel)) }
                },
            )
        }
    }) { padding ->
        // Floor chips, the cashier's takeaway button and the table grid.
        TablesScreenContent(state, model, onTakeaway, selectedFloor, onTable)(padding)
    }
}

/**
 * Tables content: floor tabs, takeaway for everyone and the table grid of the selected floor.
 * Not shown: TablesScreen shows TablesScreenContent.
 */
@Composable
private fun TablesContent(
    model: WaiterViewModel,
    state: UiState,
    padding: PaddingValues,
    selectedFloorState: MutableIntState,
    onTable: (Table) -> Unit,
    onTakeaway: () -> Unit,
) {
    // Writes go to the state hoisted in WaiterApp, so the floor choice survives opening and
    // closing a table.
    var selectedFloor by selectedFloorState
    // Floor tabs, takeaway button and table grid stack top to bottom inside the scaffold padding.
    Column(Modifier.padding(padding).fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tab index is the selected floor's position. An id not in the list gives -1,
            // which is coerced to 0.
            ScrollableTabRow(selectedTabIndex = state.floors.indexOfFirst { it.id == selectedFloor }.coerceAtLeast(0), edgePadding = 8.dp) {
                // Tapping a tab only changes the hoisted floor id; the grid below refilters from
                // it.
                state.floors.forEach { floor ->
                    Tab(selected = floor.id == selectedFloor, onClick = { selectedFloor = floor.id }, text = { Text(floor.name) })
                }
            }
        }
        // Available to every signed-in user on this screen and calls onTakeaway.
        Button(onClick = onTakeaway, modifier = Modifier.fillMaxWidth().padding(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
            Text(stringResource(R.string.takeaway))
        }
        // Adaptive cells at least 132dp wide, so the column count follows the screen width.
        LazyVerticalGrid(GridCells.Adaptive(132.dp), contentPadding = PaddingValues(8.dp)) {
            // Only tables whose floorId equals the selected floor id are listed.
            items(state.tables.filter { it.floorId == selectedFloor }) { table -> TableCard(table, onTable) }
        }
    }
    // Placed after the Column, so the progress bar and error dialog render on top of the table
    // content.
    LoadingAndError(state, model)
}

@Composable
internal fun TableCard(table: Table, onClick: (Table) -> Unit) {
    // Border and status colour by status string: Occupied orange, Reserved blue, OutOfService red;
    // any other value, including unknown ones, is green.
    val color = when (table.status) { "Occupied" -> Color(0xFFFF9800); "Reserved" -> Color(0xFF2196F3); "OutOfService" -> Color(0xFFF44336); else -> Color(0xFF4CAF50) }
    // The whole card is clickable and hands the table back to the caller.
    Card(Modifier.padding(7.dp).fillMaxWidth().clickable { onClick(table) }, border = BorderStroke(2.dp, color)) {
        // Name and status come first, then the optional detail lines.
        Column(Modifier.padding(12.dp)) {
            // The table name is always shown in bold.
            Text(table.name, fontWeight = FontWeight.Bold)
            // statusText is displayed in the status colour while the colour itself is chosen from
            // status.
            Text(table.statusText, color = color)
            // Up to three detail lines, and blank ones are dropped. A total of 12500.0 prints as
            // the currency followed by "12,500", with the default locale's grouping.
            listOf(
                table.quantityLabel,
                table.total?.let { "${table.currency} ${"%,.0f".format(it)}" }.orEmpty(),
                table.startedAt.orEmpty().replace("T", " ").take(16),
            ).filter { it.isNotBlank() }.forEach {
                // Details use the small label style so they stay below the name and status.
                Text(it, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MenuOrderScreen(table: Table, state: UiState, model: WaiterViewModel, onClose: () -> Unit) {
    // Table id 0 is the takeaway placeholder created by WaiterApp.
    val isTakeaway = table.id == 0
    // These pickers are keyed on the table id and saveable, so they reset for a different table
    // but survive recreation.
    val searchState = rememberSaveable(table.id) { mutableStateOf("") }
    var search by searchState
    val categoryIdState = rememberSaveable(table.id) { mutableIntStateOf(0) }
    var categoryId by categoryIdState
    val counterIdState = rememberSaveable(table.id) { mutableStateOf<Int?>(null) }
    var counterId by counterIdState
    // Items without a counter are grouped under key 0, which the counter picker labels as no
    // counter.
    val menuByCounter = remember(state.menu) { state.menu.groupBy { it.counterId ?: 0 } }
    // Clearing the counter also clears category and search, so the next counter opens unfiltered.
    val leaveCounter = { counterId = null; categoryId = 0; search = "" }
    // Enabled only inside a counter, so back first returns to the counter cards; with no counter,
    // WaiterApp's handler closes the table.
    BackHandler(enabled = counterId != null, onBack = leaveCounter)
    // The cart is keyed on the table id; it is emptied on a successful order and is not saveable.
    val cartState = remember(table.id) { mutableStateOf(emptyList<CartLine>()) }
    var cart by cartState
    val cartOpenState = remember { mutableStateOf(false) }
    var cartOpen by cartOpenState
    // Raised by the Order # button; the dialog itself also requires a non-Pending order.
    var withdrawPromptOpen by remember { mutableStateOf(false) }
    // Set once the kitchen receipt for a confirmed takeaway order has loaded, which opens the
    // Bluetooth print dialog.
    var printDocument by remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    // Non-null starts the print-document load below; it is saveable so a pending print survives
    // recreation.
    var confirmedOrderId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Holds the load failure message, and blank means no error.
    var printError by remember { mutableStateOf("") }
    // Incremented by Retry only to restart the loading effect.
    var printRetryKey by remember { mutableIntStateOf(0) }
    // Restarts when a takeaway order is confirmed or Retry is pressed, and does nothing while no
    // order id is set.
    LaunchedEffect(confirmedOrderId, printRetryKey) {
        val orderId = confirmedOrderId ?: return@LaunchedEffect
        // The old error is cleared first, so the waiting dialog goes back to a spinner during a
        // retry.
        printError = ""
        // A success opens the print dialog, and a failure leaves the message in the waiting dialog
        // with Retry enabled.
        runCatching { model.loadConfirmedOrderPrintDocument(orderId) }
            .onSuccess { printDocument = it }
            .onFailure { printError = it.message ?: "Unable to prepare kitchen receipts." }
    }
    // Takeaway never shows table orders; otherwise orders are matched on table id.
    val openOrders = if (isTakeaway) emptyList() else state.orders.filter { it.tableId == table.id }
    // Passed into the menu grid, where a releasable paid table turns item taps into the release
    // prompt.
    val canRelease = canReleasePaidTable(openOrders)
    // Keyed on table id so a pending release confirmation does not carry over to another table.
    val confirmReleaseState = remember(table.id) { mutableStateOf(false) }
    var confirmRelease by confirmReleaseState
    // Checkout confirmation flag, keyed on the table and handed to MenuOrderContent.
    val confirmCheckout = remember(table.id) { mutableStateOf(false) }
    // Orders and tables are refreshed quietly every 15 seconds while the order screen is shown.
    LaunchedEffect(Unit) { while (true) { delay(15_000); model.autoRefresh() } }
    // Prefers the first unpaid order and otherwise takes the first one. Orders paid #5 then unpaid
    // #7 give #7.
    val currentOrder = openOrders.firstOrNull { it.paidAt.isNullOrBlank() } ?: openOrders.firstOrNull()
    // A null status is not equal to "CheckoutRequested", so it counts as false.
    val checkoutRequested = currentOrder?.status.equals("CheckoutRequested", ignoreCase = true)
    // A null counterId never equals an item's counter key, so the list is empty until a counter is
    // chosen. Search matches name, description or barcode, ignoring case.
    val visibleMenu = remember(state.menu, counterId, categoryId, search) {
        state.menu.filter {
            (it.counterId ?: 0) == counterId &&
                (categoryId == 0 || it.categoryId == categoryId) &&
                (search.isBlank() || it.name.contains(search, ignoreCase = true) || it.description.contains(search, ignoreCase = true) || it.barcode.contains(search, ignoreCase = true))
        }
    }
    // Counts units, not lines: two lines of quantity 1 and 3 give 4.
    val cartCount = cart.sumOf { it.quantity }
    // FOC lines add nothing. 2 × 3,000 plus a FOC 1 × 1,500 gives 6,000.
    val cartTotal = cart.sumOf { line ->
        if (line.isFoc) 0.0 else line.item.price * line.quantity
    }
    // The back arrow leaves the counter first and closes the screen only from the counter picker,
    // matching the back handler above.
    Scaffold(
        topBar = {
            val exit = if (counterId != null) leaveCounter else onClose
            TopAppBar(
                title = { Text(if (isTakeaway) stringResource(R.string.takeaway) else table.name) },
                navigationIcon = { IconButton(exit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.tables)) } },
            )
        },
        bottomBar = { CheckoutSurface(checkoutRequested, cartCount, cartTotal, cartOpenState, cartState)() },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // A banner shown while the current order awaits checkout.
            if (checkoutRequested) {
                // The blue colours set the banner apart from the rest of the screen.
                Card(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFDBEAFE)),
                ) {
                    // A bold message followed by a hint line.
                    Column(Modifier.padding(12.dp)) {
                        // The banner's main message.
                        Text(
                            stringResource(R.string.checkout_requested_message),
                            color = Color(0xFF1D4ED8),
                            fontWeight = FontWeight.Bold,
                        )
                        // The hint is shown below the message.
                        Text(stringResource(R.string.checkout_requested_hint), color = Color(0xFF1E3A8A))
                    }
                }
            }
            // Tapping the order number raises the withdraw prompt, which appears only when that
            // order is not Pending.
            if (currentOrder != null) {
                TextButton(onClick = { withdrawPromptOpen = true }, modifier = Modifier.padding(horizontal = 8.dp)) {
                    // Shows the current order's id.
                    Text("Order #${currentOrder.id}")
                }
            }
            // Active order panel, counters, search, categories and the menu grid.
            MenuOrderContent(
                PaddingValues(0.dp), state, model, currentOrder, menuByCounter, counterIdState, categoryIdState, searchState,
                checkoutRequested, cartState, visibleMenu, canRelease, confirmReleaseState, confirmCheckout,
            )
        }
    }
    // Takeaway sends a null table id because 0 fails takeIf. On success the cart is emptied and
    // the dialog closed; takeaway then starts receipt loading, and a table closes the screen.
    if (cartOpen) CartDialog(table, cart, state.taxRate, state.loading, { cart = it }, { cartOpen = false }) { note, extraAdjustments ->
        model.order(table.id.takeIf { it > 0 }, isTakeaway, cart, note, extraAdjustments) { confirmedOrder ->
            cart = emptyList(); cartOpen = false; if (isTakeaway) { confirmedOrderId = confirmedOrder.id } else onClose()
        }
    }
    // Closing the print dialog clears both print states and leaves the order screen.
    printDocument?.let { document ->
        BluetoothPrintDialog(document, state.shop) {
            // Clearing the document first keeps the waiting dialog below from reappearing.
            printDocument = null
            // Clearing the order id stops the receipt load from running again.
            confirmedOrderId = null
            // Returns to the tables screen once printing is done.
            onClose()
        }
    }
    // Shown while the kitchen receipt for a confirmed takeaway order is still being prepared.
    if (confirmedOrderId != null && printDocument == null) {
        // Has no dismiss action, so it stays until the receipt loads. Retry works only after an
        // error and bumps the key that restarts the load.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.bluetooth_printing_title)) },
            text = {
                if (printError.isBlank()) CircularProgressIndicator() else Text(printError)
            },
            confirmButton = {
                TextButton(onClick = { printRetryKey += 1 }, enabled = printError.isNotBlank()) {
                    // Label of the Retry button.
                    Text(stringResource(R.string.retry))
                }
            },
        )
    }
    // Also requires canRelease, so the dialog disappears if the table stops being releasable.
    if (confirmRelease && canRelease) {
        // Yes closes the dialog and asks the model to release the table, passing onClose as its
        // completion callback. Yes is disabled while loading.
        AlertDialog(
            onDismissRequest = { confirmRelease = false },
            title = { Text(stringResource(R.string.release_table_title)) },
            text = { Text(stringResource(R.string.release_table_message)) },
            confirmButton = {
                TextButton(enabled = !state.loading, onClick = {
                    confirmRelease = false
                    model.releasePaidTable(table.id, onClose)
                }) { Text(stringResource(R.string.yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRelease = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    // Withdraw is offered only for a current order whose status is not Pending; after withdrawal,
    // onClose is handed to the model as the callback.
    if (withdrawPromptOpen && currentOrder != null && !currentOrder.status.equals("Pending", ignoreCase = true)) {
        // Withdraw closes the prompt before calling the model, and Cancel only closes it.
        AlertDialog(
            onDismissRequest = { withdrawPromptOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    withdrawPromptOpen = false
                    model.withdrawOrder(currentOrder.id, onClose)
                }) { Text(stringResource(R.string.withdraw)) }
            },
            dismissButton = {
                TextButton(onClick = { withdrawPromptOpen = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.withdraw)) },
            text = { Text(stringResource(R.string.withdraw_order_message)) },
        )
    }
}

/**
 * Order content: counter cards, category tabs and the menu grid, where a tap appends a line or, on
 * a paid table, opens the release dialog. Not shown: MenuOrderScreen shows MenuOrderContent.
 */
@Composable
private fun MenuContent(
    model: WaiterViewModel,
    state: UiState,
    menuByCounter: Map<Int, List<MenuItem>>,
    visibleMenu: List<MenuItem>,
    canRelease: Boolean,
    counterIdState: MutableState<Int?>,
    categoryIdState: MutableIntState,
    searchState: MutableState<String>,
    cartState: MutableState<List<CartLine>>,
    confirmReleaseState: MutableState<Boolean>,
) {
    // Each delegate writes straight back to MenuOrderScreen's state, so the filters and cart are
    // shared with the screen and its dialogs.
    var counterId by counterIdState
    // Category 0 means every category of the chosen counter.
    var categoryId by categoryIdState
    // Cleared whenever a counter is picked.
    var search by searchState
    // Item taps append cart lines here.
    var cart by cartState
    // Set only when the table can be released.
    var confirmRelease by confirmReleaseState
    // The counter picker shows while no counter is chosen, and that counter's menu shows
    // otherwise.
    Column {
        // Null counterId means the counter cards are shown; choosing a card switches to that
        // counter's menu.
        if (counterId == null) {
            // Sorted ids put key 0, the no-counter group, first.
            val counters = menuByCounter.keys.sorted()
            // A spinner appears only while the menu is still empty and loading; an empty menu that
            // is not loading shows the empty text.
            if (state.menu.isEmpty() && state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (counters.isEmpty()) {
                // Shown when no counter groups exist.
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    // Bold empty-state text.
                    Text(stringResource(R.string.empty), fontWeight = FontWeight.Bold)
                }
            } else {
                // One card per counter key, each at least 160dp wide.
                LazyVerticalGrid(
                    GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(8.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Each card needs its counter's item list for the label and the item count.
                    items(counters) { id ->
                        val items = menuByCounter[id].orEmpty()
                        // Key 0 gets the no-counter label. Otherwise the first non-null
                        // counterName is used if it is not blank; a blank first name falls back to
                        // the generic label even if later items have names.
                        val label = when (id) {
                            0 -> stringResource(R.string.no_counter)
                            else -> items.firstNotNullOfOrNull { it.counterName }
                                ?.takeIf(String::isNotBlank)
                                ?: stringResource(R.string.order_counter)
                        }
                        // The whole card selects its counter.
                        Card(
                            modifier = Modifier.padding(6.dp).clickable {
                                // Selecting a counter starts with no category and an empty search.
                                counterId = id
                                categoryId = 0
                                search = ""
                            },
                            elevation = CardDefaults.cardElevation(2.dp),
                        ) {
                            // The card shows the label and the item count.
                            Column(Modifier.padding(16.dp).fillMaxWidth()) {
                                // Long counter names wrap to at most two lines.
                                Text(label, maxLines = 2, fontWeight = FontWeight.Bold)
                                // Gap between the label and the item count.
                                Spacer(Modifier.height(6.dp))
                                // The count covers every item in the counter group, available or
                                // not.
                                Text(
                                    stringResource(R.string.menu_items, items.size),
                                    color = Orange,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        } else {
        // Items of the chosen counter only, or empty if the key is gone after a menu change.
        val counterItems = menuByCounter[counterId].orEmpty()
        // Maps category id to name in order of first appearance; for a repeated id the last item's
        // name wins, and a blank name shows the generic category label.
        val categories = counterItems.associate { it.categoryId to (it.categoryName.ifBlank { stringResource(R.string.order_category) }) }
        // Offset by 1 for the All tab. With keys [4, 9], category 9 selects tab 2, and category 0
        // gives indexOf -1 plus 1, so tab 0.
        ScrollableTabRow(selectedTabIndex = categories.keys.toList().indexOf(categoryId) + 1, edgePadding = 8.dp) {
            // The All tab sets category 0, which the visibleMenu filter treats as no category
            // filter.
            Tab(categoryId == 0, { categoryId = 0 }, text = { Text(stringResource(R.string.all_categories)) })
            // One tab for each category id of this counter.
            categories.forEach { (id, name) -> Tab(categoryId == id, { categoryId = id }, text = { Text(name) }) }
        }
        // Menu cards are at least 190dp wide.
        LazyVerticalGrid(GridCells.Adaptive(190.dp), contentPadding = PaddingValues(8.dp)) {
            // The badge counts units of this item across every cart line with the same item id.
            items(visibleMenu) { item ->
                MenuItemCard(item, cart.filter { it.item.id == item.id }.sumOf { it.quantity }) {
                    // On a releasable paid table a tap opens the release prompt and adds nothing.
                    if (canRelease) confirmRelease = true
                    else if (item.isAvailable) {
                        // Each tap appends a new line of quantity 1 instead of raising an existing
                        // one. Two taps give two lines and a badge of 2; unavailable items are
                        // ignored.
                        cart = cart + CartLine(item, 1, "")
                    }
                }
            }
        }
        }
    }
    // Loading bar and error dialog are drawn after the menu column.
    LoadingAndError(state, model)
}

@Composable
internal fun MenuItemCard(item: MenuItem, selected: Int, onClick: () -> Unit) {
    // The whole card forwards taps to onClick, even for unavailable items; the caller decides what
    // happens.
    Card(Modifier.padding(6.dp).fillMaxWidth().clickable(onClick = onClick), elevation = CardDefaults.cardElevation(2.dp)) {
        // Padded content holding the name, price and badge row.
        Column(Modifier.padding(12.dp)) {
            // The badge sits right of the text column.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the text column fill the space left of the badge.
                Column(Modifier.weight(1f)) {
                    // Long item names are cut to two lines.
                    Text(item.name, maxLines = 2)
                    // The price is rounded to whole units with grouping, so 3500.0 shows as "3,500
                    // MMK".
                    Text("%,.0f MMK".format(item.price), color = Orange, fontWeight = FontWeight.Bold)
                    // The red marker is shown only for unavailable items.
                    if (!item.isAvailable) Text("Unavailable", color = Color(0xFFDC2626))
                }
                // The badge appears only when the cart holds at least one unit of this item.
                if (selected > 0) Badge { Text("$selected") }
            }
        }
    }
}

@Composable
private fun CartDialog(
    table: Table,
    lines: List<CartLine>,
    taxRate: Double,
    loading: Boolean,
    onLinesChanged: (List<CartLine>) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: (String, Map<String, Double>) -> Unit,
) {
    // The order note starts empty each time the dialog opens.
    var note by rememberSaveable { mutableStateOf("") }
    // These fields start at "0" each time the dialog opens.
    var increase by rememberSaveable { mutableStateOf("0") }
    // Fixed tax amount, added before the tax percentage is applied.
    var tax by rememberSaveable { mutableStateOf("0") }
    // Service amount, sent under the "service_tax" key.
    var service by rememberSaveable { mutableStateOf("0") }
    // Discount percentage, applied to the subtotal only.
    var discount by rememberSaveable { mutableStateOf("0") }
    // Seeded from the shop tax rate each time the dialog opens, and editable per order.
    var taxPercent by rememberSaveable { mutableStateOf(taxRate.toString()) }

    // Same rule as the screen's cart total: FOC lines count 0.
    val subtotal = lines.sumOf { line ->
        if (line.isFoc) 0.0 else line.item.price * line.quantity
    }
    // Every field must parse. The three fixed amounts must be 0 or more and both percentages
    // within 0 to 100; the -1.0 fallback makes unparsable text fail these checks.
    val extrasValid = listOf(increase, tax, service, discount, taxPercent).all {
        it.toDoubleOrNull() != null
    } && listOf(increase, tax, service).all {
        (it.toDoubleOrNull() ?: -1.0) >= 0
    } && (discount.toDoubleOrNull() ?: -1.0) in 0.0..100.0 &&
        (taxPercent.toDoubleOrNull() ?: -1.0) in 0.0..100.0
    // The discount applies to the subtotal; the tax percentage applies after the fixed extras are added.
    val baseAfterDiscount = subtotal * (1 - (discount.toDoubleOrNull() ?: 0.0) / 100)
    // Subtotal 10,000 with 10% discount gives 9,000; plus increase 500, tax 0 and service 500
    // gives 10,000; times 1.05 for 5% tax gives 10,500.
    val totalWithExtras = (baseAfterDiscount +
        (increase.toDoubleOrNull() ?: 0.0) +
        (tax.toDoubleOrNull() ?: 0.0) +
        (service.toDoubleOrNull() ?: 0.0)) *
        (1 + (taxPercent.toDoubleOrNull() ?: 0.0) / 100)
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(
            enabled = extrasValid && lines.isNotEmpty() && !loading,
            onClick = {
                onSubmit(
                    note,
                    mapOf(
                        "increase" to increase.toDouble(),
                        "tax" to tax.toDouble(),
                        "service_tax" to service.toDouble(),
                        "discount_percentage" to discount.toDouble(),
                        "tax_rate" to taxPercent.toDouble(),
                    ),
                )
            },
        ) { Text(stringResource(R.string.confirm_order)) }
    }, dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } }, title = { Text(if (table.id == 0) "Takeaway" else table.name) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The line list has a fixed 220dp height and scrolls inside the dialog.
            LazyColumn(Modifier.height(220.dp).fillMaxWidth()) {
                // One row per cart line: quantity, name and delete.
                items(lines) { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A repeated item shows as separate rows when it was tapped in separately.
                        Text("${line.quantity} × ${line.item.name}", Modifier.weight(1f))
                        // lines - line drops only the first element equal to this line and hands
                        // the new list back to the caller.
                        IconButton(onClick = { onLinesChanged(lines - line) }) {
                            // The delete icon has no content description.
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }
            }
            // Free-text note passed to onSubmit unchanged.
            OutlinedTextField(
                note,
                { note = it },
                label = { Text("Note") },
                modifier = Modifier.height(64.dp).fillMaxWidth(),
                colors = loginFieldColors(),
            )
            // Increase and fixed tax sit side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                OutlinedTextField(
                    increase,
                    { increase = it },
                    label = { Text("Inc") },
                    isError = increase.toDoubleOrNull() == null || increase.toDouble() < 0,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = loginFieldColors(),
                )
                // Same non-negative rule as the increase field.
                OutlinedTextField(
                    tax,
                    { tax = it },
                    label = { Text(stringResource(R.string.tax)) },
                    isError = tax.toDoubleOrNull() == null || tax.toDouble() < 0,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = loginFieldColors(),
                )
            }
            // Service amount and discount sit side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Same non-negative rule as the other fixed amounts.
                OutlinedTextField(
                    service,
                    { service = it },
                    label = { Text("SVC") },
                    isError = service.toDoubleOrNull() == null || service.toDouble() < 0,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = loginFieldColors(),
                )
                // Unlike the fixed amounts, the discount is limited to 0 to 100.
                OutlinedTextField(
                    discount,
                    { discount = it },
                    label = { Text("Disc%") },
                    isError = discount.toDoubleOrNull() == null || discount.toDouble() !in 0.0..100.0,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = loginFieldColors(),
                )
            }
            // Seeded from the shop rate and checked against 0 to 100 like the discount.
            OutlinedTextField(
                taxPercent,
                { taxPercent = it },
                label = { Text("Tax%") },
                isError = taxPercent.toDoubleOrNull() == null || taxPercent.toDouble() !in 0.0..100.0,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = loginFieldColors(),
            )
            // The plain subtotal, before discount and extras.
            Text(
                "MMK ${"%,.2f".format(subtotal)}",
                Modifier.align(Alignment.End),
            )
            // Final amount: totalWithExtras.
            Text(
                "MMK ${"%,.2f".format(totalWithExtras)}",
                Modifier.align(Alignment.End),
                fontWeight = FontWeight.Bold,
            )
        }
    })
}

@Composable
internal fun LoadingAndError(state: UiState, model: WaiterViewModel) {
    // A progress bar appears while any load is running, drawn where the caller places this.
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Any non-blank error opens a dialog; both dismissing it and OK clear the error in the view
    // model, which hides it.
    if (state.error.isNotBlank()) AlertDialog(onDismissRequest = model::clearError, confirmButton = {
        TextButton({ model.clearError() }) { Text("OK") }
    }, text = { Text(state.error) })
}
