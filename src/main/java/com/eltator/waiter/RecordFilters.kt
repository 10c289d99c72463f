/*
 * Helpers for the management screens: a checkout-completion wrapper, a per-module status label
 * used for filtering records, extraction of a record's business date, and a composable row for
 * picking that date. The label and date helpers key off module titles such as "Menu", "Orders" and
 * "Expenses", so renaming a module changes which branch applies.
 */
package com.eltator.waiter

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards every piece of screen state unchanged to checkoutComplete inside runTask, which also
 * gets scope, busy, vm and message; note that print moves to sit right after ui in the inner call.
 */
internal fun completeCheckout(order: JsonObject, applicableDeliveryFee: Double, vm: WaiterViewModel, ui: UiState, settings: JsonObject, tableCharge: MutableState<String>, serviceCharge: MutableState<String>, discountPercent: MutableState<String>, checkoutTaxRate: MutableState<String>, checkout: MutableState<JsonObject?>, detail: MutableState<JsonObject?>, bluetoothDocument: MutableState<RestaurantPrintDocument?>, path: String, module: MutableState<ManagementModule>, menuCategoryId: MutableState<String?>, selectedFilter: MutableState<String>, search: MutableState<String>, menuPageSize: Int, menuPage: MutableIntState, selectedBusinessDate: MutableState<LocalDate>, menuTotalCount: MutableIntState, lookups: MutableState<Map<String, List<JsonObject>>>, selectedFloorId: MutableState<String?>, records: MutableState<List<JsonObject>>, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, print: Boolean) {
    runTask(scope, busy, vm, message) { checkoutComplete(order, applicableDeliveryFee, vm, ui, print, settings, tableCharge, serviceCharge, discountPercent, checkoutTaxRate, checkout, detail, bluetoothDocument, path, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records) }
}

/**
 * Text flags must equal exactly "true" to count. Inventory counts as "Low stock" at or below the
 * minimum, so quantity 5 with minimumQuantity 5 gives "Low stock". Unlisted modules use the raw
 * status text.
 */
internal fun recordFilter(module: MutableState<ManagementModule>, record: JsonObject): String = when (module.value.title) {
    "Menu" -> if (record.text("isAvailable") == "true") "Available" else "Unavailable"
    "Staff" -> if (record.text("isActive") == "true") "Active" else "Inactive"
    "Inventory" -> if (record.number("quantity") <= record.number("minimumQuantity")) "Low stock" else "In stock"
    "Approvals" -> if (record.text("type") == "Checkout") "Checkout" else "Orders"
    else -> record.text("status")
}

// Tries an offset timestamp first, then a local date-time (read as UTC for orders), then the leading date part.
fun managementRecordDate(module: String, record: JsonObject, zone: ZoneId = ZoneId.systemDefault()): LocalDate? {
    // Expenses are dated by expenseDate; every other module uses createdAt.
    val value = record.text(if (module == "Expenses") "expenseDate" else "createdAt")
    // A blank field yields null before any parse is tried.
    if (value.isBlank()) return null
    return runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDate() }
        .recoverCatching {
            // Only Orders treat a zone-less time as UTC and shift it into the given zone, so a
            // late-evening UTC time can fall on the next day east of UTC; other modules keep the
            // date as written.
            if (module == "Orders") LocalDateTime.parse(value).atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDate()
            else LocalDateTime.parse(value).toLocalDate()
        }
        .recoverCatching { LocalDate.parse(value.take(10)) }
        .getOrNull()
}

@Composable
internal fun BusinessDateFilter(date: LocalDate, loading: Boolean, onDateChosen: (LocalDate) -> Unit) {
    val context = LocalContext.current
    val today = LocalDate.now()
    // Keyed on date and today so the dialog is rebuilt and opens on the current selection.
    val picker = remember(date, today) {
        // DatePickerDialog months are zero-based, hence the +1 and -1.
        DatePickerDialog(context, { _, year, month, dayOfMonth -> onDateChosen(LocalDate.of(year, month + 1, dayOfMonth)) }, date.year, date.monthValue - 1, date.dayOfMonth).apply {
            // Caps selection at the current moment, so future days cannot be picked.
            datePicker.maxDate = System.currentTimeMillis()
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled while loading so a new date cannot be chosen mid-fetch.
        OutlinedButton(onClick = { picker.show() }, enabled = !loading) {
            Text(if (date == today) "Today" else date.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The shortcut back to today appears only when another day is selected.
        if (date != today) {
            TextButton(onClick = { onDateChosen(today) }, enabled = !loading) { Text("Today") }
        }
    }
}
