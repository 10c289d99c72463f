/*
 * Builds a Compose dialog that picks Bluetooth printers for a shop and sends a restaurant document
 * to them, either as a kitchen order or as an invoice. The printer choices and paper width live in
 * shared preferences. They are read when the dialog is first composed and written back whenever
 * they change. Paired devices are listed only while Bluetooth permission is held, both when that
 * permission changes and on each resume. A hash of the document keys a set of printers that
 * already received it, and the print button stays disabled while any selected printer is in that
 * set.
 */
package com.eltator.waiter

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.google.gson.Gson
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.security.MessageDigest

/**
 * Drops blank entries and duplicates, then keeps the first five in input order; for example ["A",
 * "", "A", "B"] gives {"A", "B"}. The dialog applies it to the stored kitchen list when it reads
 * that list.
 */
fun kitchenPrinterAddresses(addresses: Collection<String>): Set<String> = addresses.filter { it.isNotBlank() }.distinct().take(5).toSet()

/**
 * With a null document the dialog only manages printer choices: it shows no confirm button and
 * uses a different title. Kitchen mode starts from the document's own flag and falls back to the
 * kitchen argument only when there is no document.
 */
@Composable
fun BluetoothPrintDialog(
    document: RestaurantPrintDocument? = null, shop: String, kitchen: Boolean = false,
    onConfirm: () -> Unit = {}, onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val printer = remember { BluetoothPrinter(context) }
    // One preference store per shop, with the shop id URI-encoded inside the file name; a new
    // shop value opens a different store.
    val preferences = remember(shop) { context.getSharedPreferences("versa_printers_${Uri.encode(shop)}", 0) }
    // Below API 31 no runtime Bluetooth connect permission is checked, so the dialog counts as
    // allowed. From API 31 on, the value starts from the current grant and is later updated by the
    // launcher result and on resume.
    val allowed = remember { mutableStateOf(Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed.value = it }
    val devices = remember { mutableStateOf(emptyList<BluetoothDevice>()) }
    val isKitchen = remember { mutableStateOf(document?.kitchen ?: kitchen) }
    // At most one receipt address is kept, so a stored set with several entries shrinks to the
    // first element its iteration yields.
    val front = remember { mutableStateOf((preferences.getStringSet("receipt", emptySet()) ?: emptySet()).take(1).toSet()) }
    val kitchens = remember { mutableStateOf(kitchenPrinterAddresses((preferences.getStringSet("kitchen", emptySet()) ?: emptySet()))) }
    // Paper width defaults to 80 when nothing is stored, and it is passed as the width to both
    // byte builders.
    val paper = remember { mutableIntStateOf(preferences.getInt("paper", 80)) }
    // The mode decides whether printing targets the kitchen set or the single receipt printer.
    val selected = if (isKitchen.value) kitchens.value else front.value
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Preference key derived from the document content, listing printers that already received it
    val key = remember(document) { "sent_" + MessageDigest.getInstance("SHA-256").digest(Gson().toJson(document).toByteArray()).joinToString("") { "%02x".format(it) } }
    // Read again whenever the key changes, so a different document starts with its own list of
    // printers it was sent to.
    val sent = remember(key) { mutableStateOf((preferences.getStringSet(key, emptySet()) ?: emptySet()).toSet()) }
    val scope = rememberCoroutineScope()
    // Every change of printers or paper is stored at once.
    LaunchedEffect(front.value, kitchens.value, paper.intValue) { savePrinterChoices(preferences, front, kitchens, paper) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        allowed.value = Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        // Checking again on resume picks up a permission granted in system settings or a device
        // paired meanwhile. Any exception from listing paired devices is caught and its message
        // shown.
        if (allowed.value) runCatching { devices.value = printer.paired() }.onFailure { message.value = it.message.orEmpty() }
    }
    // Runs on first composition and again when permission changes, so devices load right after the
    // launcher grants it.
    LaunchedEffect(allowed.value) { if (allowed.value) runCatching { devices.value = printer.paired() }.onFailure { message.value = it.message.orEmpty() } }
    // Dismissal is ignored while a print is running; the Close button is disabled for the same
    // reason.
    AlertDialog(onDismissRequest = { if (!busy.value) onDismiss() }, confirmButton = {
            if (document != null) Button({ scope.launch { busy.value=true; message.value=""; runCatching {
                // Printers are written one after another. A kitchen print uses the kitchen byte
                // layout. An invoice serializes the document with kitchen forced to false and
                // defaults included, then renders that JSON at the paper width.
                selected.forEach { address -> printer.print(address, if (isKitchen.value) kitchenOrderBytes(document, paper.intValue) else dataBytes(Json { encodeDefaults=true }.encodeToString(RestaurantPrintDocument.serializer(), document.copy(kitchen=false)), width=paper.intValue)) }
                // The sent list grows only after every selected printer returned without throwing.
                // If one throws, nothing from this round is recorded, not even printers that
                // already printed.
                sent.value = sent.value + selected; preferences.edit().putStringSet(key, sent.value).apply()
            }.onFailure { message.value = it.message ?: "Print failed"; busy.value=false; return@launch }
            // The button is enabled only when permission is held, at least one printer is
            // selected, no job is running and no selected printer already received this exact
            // document. Reopening the dialog with the same content for the same printer keeps it
            // disabled.
            busy.value=false; onConfirm() } }, enabled = allowed.value && selected.isNotEmpty() && !busy.value && selected.none { it in sent.value },
                colors = if (isKitchen.value) ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF176), contentColor = Color.Black) else ButtonDefaults.buttonColors()) {
                Text(if (busy.value) (if (isKitchen.value) "Updating kitchen…" else "Printing invoice…") else if (isKitchen.value) "Update Kitchen Callout" else "Print invoice")
            }
        }, dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text("Close") } },
        title = { Text(if (document == null) "Receipt & kitchen printers" else if (isKitchen.value) "Print kitchen order" else "Print invoice") },
        text = { BluetoothPrintDialogContent(document, permission, selected, context, preferences, scope, sent, key, isKitchen, allowed, devices, kitchens, front, busy, message, paper)() }
    )
}

/** Stores the printer choices under the keys the dialog reads: receipt, kitchen and paper. */
internal fun savePrinterChoices(preferences: SharedPreferences, front: MutableState<Set<String>>, kitchens: MutableState<Set<String>>, paper: MutableIntState) {
    // All three keys go through one editor and are applied asynchronously, so they are stored
    // together.
    preferences.edit().putStringSet("receipt", front.value).putStringSet("kitchen", kitchens.value).putInt("paper", paper.intValue).apply()
}
