/*
 * Sends the edited charges to the order's checkout endpoint and reads back the completed order.
 * After that, it closes the checkout and detail views, sets a receipt built from the reply when
 * printing is requested, and refreshes the module.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate

// Posts the checkout for the order, clears the open dialogs, optionally queues a receipt and reloads the module.
internal suspend fun checkoutComplete(
    order: JsonObject,
    applicableDeliveryFee: Double,
    vm: WaiterViewModel,
    ui: UiState,
    print: Boolean,
    settings: JsonObject,
    tableCharge: MutableState<String>,
    serviceCharge: MutableState<String>,
    discountPercent: MutableState<String>,
    checkoutTaxRate: MutableState<String>,
    checkout: MutableState<JsonObject?>,
    detail: MutableState<JsonObject?>,
    bluetoothDocument: MutableState<RestaurantPrintDocument?>,
    path: String,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String?>,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    menuPageSize: Int,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String?>,
    records: MutableState<List<JsonObject>>
) {
    val body = mapOf(
        "expectedRevision" to text(order, "revision"),
        "tableCharge" to tableCharge.value.toDouble(),
        "serviceCharge" to serviceCharge.value.toDouble(),
        "deliveryFee" to applicableDeliveryFee,
        "discountPercent" to discountPercent.value.toDouble(),
        "taxRate" to checkoutTaxRate.value.toDouble()
    )
    // For an order id of 42 the POST goes to api/orders/42/checkout for ui.shop. The views are
    // cleared only after the reply returns and parses as a JSON object.
    val response = vm.api.call("api/orders/" + text(order, "id") + "/checkout", ui.shop, "POST", body)
    val completed = JsonParser.parseString(response).asJsonObject
    checkout.value = null
    detail.value = null
    // The receipt is built from the server's completed order, not the local order, so printed
    // totals match what the server returned.
    if (print) bluetoothDocument.value = receiptDocument(completed, settings)
    reload(
        vm,
        path,
        ui,
        module,
        menuCategoryId,
        selectedFilter,
        search,
        menuPageSize,
        menuPage,
        selectedBusinessDate,
        menuTotalCount,
        lookups,
        selectedFloorId,
        records
    )
}
