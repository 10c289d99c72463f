/*
 * Renders a two-stage login form for a shop and a staff member: while the UI state has no shop it
 * offers a QR scan, a shop code field and a cloud fallback, and once a shop is set it shows a
 * staff picker, a PIN field and a login button. The class keeps no state of its own. It reads the
 * UiState snapshot and the mutable states passed in by the caller, and sends every action to
 * WaiterViewModel or the scanner launcher. Picking a staff member only writes an id into
 * selectedStaffIdState, while the Login button reads selectedStaff, so the caller must pass back
 * the matching Staff for the button to enable.
 */
package com.eltator.waiter

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** Shop + staff PIN login content. */
internal class LoginScreenContent(
    private val ui: UiState,
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val shopState: MutableState<String>,
    private val onShopEntered: (String) -> Unit,
    private val vm: WaiterViewModel,
    private val pinState: MutableState<String>,
    private val selectedStaff: Staff?,
    private val staffMenuOpenState: MutableState<Boolean>,
    private val selectedStaffIdState: MutableIntState,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function; all values it
     * shows are fixed at construction apart from the MutableState fields it reads.
     */
    @Composable
    operator fun invoke() {
    Column(
        modifier = Modifier.padding(32.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "VERSA",
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Black,
            color = Orange,
        )
        Text(
            "Restaurant management",
            color = Color.White,
            modifier = Modifier.padding(bottom = 24.dp),
        )
        // The blank check on ui.shop picks the stage: blank shows the shop step, any other value
        // shows the staff and PIN step.
        if (ui.shop.isBlank()) {
            Text(ui.connectionLabel, color = LoginFieldHint, modifier = Modifier.padding(bottom = 12.dp))
            OutlinedButton(
                onClick = {
                    scanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt("Scan the QR in Versa Local Server on the restaurant PC")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.loading,
            ) {
                Text("Scan local server QR")
            }
            // When the state already holds a local shop id, the field shows that id and is
            // disabled, so nothing can be typed. For example, with localShopId "abc" the field
            // reads "abc" and Continue sends "abc".
            val showManualShop = ui.localShopId.isBlank()
            // Input keeps only letters, digits and underscores, capped at 50 characters; typing
            // "my-shop 1" stores "myshop1". Because whitespace is filtered out here, the later
            // trim only changes a localShopId value.
            OutlinedTextField(
                value = if (showManualShop) shopState.value else ui.localShopId,
                onValueChange = { v ->
                    shopState.value =
                        v
                            .filter { c -> c.isLetterOrDigit() || c == '_' }
                            .take(50)
                },
                label = { Text("Shop code") },
                supportingText = { Text("Or enter the shop code manually") },
                modifier = Modifier.fillMaxWidth(),
                enabled = showManualShop && !ui.loading,
                singleLine = true,
                textStyle = TextStyle(textAlign = TextAlign.Center),
                colors = loginFieldColors(),
            )
            // The trimmed code goes to onShopEntered before vm.connect runs, so the caller
            // receives it whichever way the connection turns out. The button enables when either
            // the typed code or the local id is non-blank.
            Button(
                onClick = {
                    val finalShop = if (showManualShop) shopState.value.trim() else ui.localShopId.trim()
                    onShopEntered(finalShop)
                    vm.connect(finalShop)
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = (!shopState.value.isBlank() || ui.localShopId.isNotBlank()) && !ui.loading,
            ) {
                // The spinner appears only while loading, and loading also disables this button,
                // so it cannot be pressed again mid-request.
                if (ui.loading) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                Text("Continue")
            }
            // The cloud option is hidden only when the label equals exactly "Cloud server"; any
            // other label text, including a blank one, shows it.
            if (ui.connectionLabel != "Cloud server") {
                TextButton(
                    onClick = { vm.useCloud() },
                    enabled = !ui.loading,
                ) { Text("Use cloud server instead") }
            }
        } else {
            Text(
                "Shop: ${ui.shop}",
                color = LoginFieldHint,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            Text(
                "Choose your account",
                color = LoginFieldHint,
                style = MaterialTheme.typography.labelMedium,
            )
            Box(modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    onClick = { staffMenuOpenState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        selectedStaff?.fullName ?: "Choose staff…",
                        modifier = Modifier.weight(1f),
                    )
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                }
                // The open flag lives in staffMenuOpenState, and every item click and dismiss sets
                // it back to false.
                DropdownMenu(
                    expanded = staffMenuOpenState.value,
                    onDismissRequest = { staffMenuOpenState.value = false },
                ) {
                    // With no staff loaded the menu shows one hint item, and clicking it only
                    // closes the menu.
                    if (ui.staffMembers.isEmpty()) {
                        DropdownMenuItem(
                            text = { Text("Sync first (Continue with shop code)") },
                            onClick = { staffMenuOpenState.value = false },
                        )
                    } else {
                        ui.staffMembers.forEach { member ->
                            DropdownMenuItem(
                                text = { Text(member.fullName) },
                                onClick = {
                                    selectedStaffIdState.intValue = member.id
                                    staffMenuOpenState.value = false
                                },
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The PIN keeps digits only and then takes the first four; pasting "12a345" stores
            // "1234". The field masks the text and asks for a numeric password keyboard.
            OutlinedTextField(
                value = pinState.value,
                onValueChange = { value ->
                    pinState.value = value.filter { it.isDigit() }.take(4)
                },
                label = { Text("PIN") },
                singleLine = true,
                textStyle = TextStyle(textAlign = TextAlign.Center),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
                colors = loginFieldColors(),
            )
            // Login needs a selected staff member, exactly four PIN digits and no load in
            // progress. The let also skips the call if selectedStaff is null.
            Button(
                onClick = {
                    selectedStaff?.let { vm.login(it.id, pinState.value) }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                enabled = selectedStaff != null && pinState.value.length == 4 && !ui.loading,
            ) {
                if (ui.loading) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                Text("Login")
            }
            // Clears the PIN before vm.changeShop so it is not carried over to the next shop; the
            // selected staff id is not reset here.
            TextButton(
                onClick = {
                    pinState.value = ""
                    vm.changeShop()
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Change shop") }
        }
        // The error line sits outside the stage branch, so any non-blank error shows under either
        // stage.
        if (ui.error.isNotBlank()) {
            Text(ui.error, color = Color(0xFFFF775F), modifier = Modifier.padding(top = 12.dp))
        }
    }
    }
}
