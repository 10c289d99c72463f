package com.eltator.waiter

import android.Manifest
import android.bluetooth.BluetoothDevice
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
import java.security.MessageDigest

/**
 * Drops blank entries and duplicates, then keeps the first five in iteration order; an empty input
 * gives an empty set.
 */
fun kitchenPrinterAddresses(addresses: Collection<String>): Set<String> = addresses.filter { it.isNotBlank() }.distinct().take(5).toSet()

@Composable
fun BluetoothPrintDialog(
    document: RestaurantPrintDocument? = null, shop: String, kitchen: Boolean = false,
    onConfirm: () -> Unit = {}, onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val printer = remember { BluetoothPrinter(context) }
    // One preference store per shop, with the shop name URI-encoded inside the file name; a new
    // shop value opens a different store.
    val preferences = remember(shop) { context.getSharedPreferences("versa_printers_${Uri.encode(shop)}", 0) }
    // Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so access counts as granted.
    var allowed by remember { mutableStateOf(Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    var devices by remember { mutableStateOf(emptyList<BluetoothDevice>()) }
    var isKitchen by remember { mutableStateOf(document?.kitchen ?: kitchen) }
    // Only one receipt printer is kept, even if more were stored.
    var receipt by remember { mutableStateOf((preferences.getStringSet("receipt", emptySet()) ?: emptySet()).take(1).toSet()) }
    var kitchenPrinters by remember { mutableStateOf(kitchenPrinterAddresses((preferences.getStringSet("kitchen", emptySet()) ?: emptySet()))) }
    var paper by remember { mutableIntStateOf(preferences.getInt("paper", 80)) }
    // The switch decides whether printing targets the kitchen set or the single receipt printer.
    val selected = if (isKitchen) kitchenPrinters else receipt
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Preference key derived from the document content, listing printers that already received it
    val key = remember(document) { "sent_" + MessageDigest.getInstance("SHA-256").digest(Gson().toJson(document).toByteArray()).joinToString("") { "%02x".format(it) } }
    // Re-read whenever the document hash changes, so each document tracks its own printers.
    var sent by remember(key) { mutableStateOf((preferences.getStringSet(key, emptySet()) ?: emptySet()).toSet()) }
    val scope = rememberCoroutineScope()
    fun save() { preferences.edit().putStringSet("receipt", receipt).putStringSet("kitchen", kitchenPrinters).putInt("paper", paper).apply() }
    // Permission may be granted in system settings while the app is away, so it is re-checked on
    // every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        allowed = Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        if (allowed) runCatching { devices = printer.paired() }.onFailure { error = it.message.orEmpty() }
    }
    // Loads paired devices on first show and again as soon as access is granted.
    LaunchedEffect(allowed) { if (allowed) runCatching { devices = printer.paired() }.onFailure { error = it.message.orEmpty() } }
    // The dialog cannot be dismissed while a print is running.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, confirmButton = {
            if (document != null) Button({ scope.launch { busy=true; error=""; runCatching {
                // Prints to each printer in turn; the first failure stops the loop and skips
                // recording, so printers that already printed are not marked as sent.
                selected.forEach { address -> printer.print(address, if (isKitchen) kitchenOrderBytes(document.addItems, paper) else dataBytes(kotlinx.serialization.json.Json { encodeDefaults=true }.encodeToString(RestaurantPrintDocument.serializer(), document.copy(kitchen=false)), width=paper)) }
                // Recorded only after every selected printer succeeded.
                sent = sent + selected; preferences.edit().putStringSet(key, sent).apply()
            }.onFailure { error = it.message ?: "Print failed"; busy=false; return@launch }
            // Disabled if any selected printer already received this document, which blocks a
            // duplicate print of the same content.
            busy=false; onConfirm() } }, enabled = allowed && selected.isNotEmpty() && !busy && selected.none { it in sent },
                colors = if (isKitchen) ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF176), contentColor = Color.Black) else ButtonDefaults.buttonColors()) {
                Text(if (busy) (if (isKitchen) "Updating kitchen…" else "Printing invoice…") else if (isKitchen) "Update Kitchen Callout" else "Print invoice")
            }
        }, dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Close") } },
        title = { Text(if (document == null) "Receipt & kitchen printers" else if (isKitchen) "Print kitchen order" else "Print invoice") }, text = {
            Column(Modifier.verticalScroll(rememberScrollState()).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Paired Bluetooth printers", fontWeight = FontWeight.Bold)
                if (!allowed) Button({ if (Build.VERSION.SDK_INT >= 31) permission.launch(Manifest.permission.BLUETOOTH_CONNECT) }) { Text("Allow Bluetooth access") } else devices.forEach { device: BluetoothDevice ->
                    val address = device.address
                    // Reading the name can throw, so it falls back to blank.
                    val label = runCatching { device.name.orEmpty() }.getOrDefault("")
                    val name = label.ifBlank { "Bluetooth printer" }
                    @Suppress("DEPRECATION")
                    val type = when(device.type){BluetoothDevice.DEVICE_TYPE_CLASSIC->"Classic";BluetoothDevice.DEVICE_TYPE_LE->"BLE";BluetoothDevice.DEVICE_TYPE_DUAL->"Classic + BLE";else->"Bluetooth"}
                    // A receipt printer is removed from the kitchen set, so setup never lists one
                    // address in both roles.
                    if (document == null) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Checkbox(receipt.contains(address), { checked -> receipt = if (checked) setOf(address) else emptySet(); kitchenPrinters = kitchenPrinters - address; save() })
                        Column { Text("Receipt printer"); Text("$name · $address · $type") } }
                    else Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Checkbox(selected.contains(address), { checked ->
                        if (isKitchen) kitchenPrinters = if(checked) kitchenPrinters + address else kitchenPrinters - address else receipt = if(checked) setOf(address) else emptySet(); save() })
                        Column { Text(name); Text("$address · $type") } }
                }
                if (allowed && devices.isEmpty()) Text("${Build.MANUFACTURER} ${Build.MODEL}", fontWeight = FontWeight.Bold)
                if (allowed && error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                if (document != null) Row(verticalAlignment = Alignment.CenterVertically) { Text("Print type"); Switch(isKitchen, { isKitchen = it; save() }); Text(if (isKitchen) "Kitchen" else "Receipt") }
                // Only 58 mm and 80 mm are offered; 80 is the default when nothing is stored.
                Text("Paper width"); Row(verticalAlignment = Alignment.CenterVertically) { listOf(58,80).forEach { RadioButton(paper==it,{paper=it; save()}); Text("${it}mm") } }
            }
        }
    )
}
