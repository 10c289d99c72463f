/*
 * Renders a row of two checkout buttons, each passing the same order, charge, navigation and list
 * state to completeCheckout. Only the last Boolean argument differs: false for the outlined
 * "Complete" button and true for the filled "Complete & print" one. The caller's busy and
 * validCheckout values control both buttons at once. Either one turns both off, and busy also
 * switches both labels to "Completing…".
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState parameters are forwarded as holders, not as their current
 * values. completeCheckout therefore gets the same state objects the rest of the screen reads and
 * writes. validCheckout is the only parameter used here and not forwarded; it only gates the
 * buttons.
 */
@Composable
internal fun CheckoutCompleteButtons(
    validCheckout: Boolean,
    scope: CoroutineScope,
    vm: WaiterViewModel,
    order: JsonObject,
    tableCharge: MutableState<String>,
    serviceCharge: MutableState<String>,
    applicableDeliveryFee: Double,
    discountPercent: MutableState<String>,
    checkoutTaxRate: MutableState<String>,
    ui: UiState,
    settings: JsonObject,
    path: String,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String?>,
    selectedFilter: MutableState<String>,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    selectedFloorId: MutableState<String?>,
    busy: MutableState<Boolean>,
    checkout: MutableState<JsonObject?>,
    detail: MutableState<JsonObject?>,
    bluetoothDocument: MutableState<RestaurantPrintDocument?>,
    search: MutableState<String>,
    menuPageSize: Int,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    records: MutableState<List<JsonObject>>,
    error: MutableState<String>
) {
    // The labels are lambdas that read busy.value, so when busy changes, recomposition updates
    // both texts without creating new click handlers.
    val outlinedLabel: @Composable RowScope.() -> Unit = { Text(if (busy.value) "Completing…" else "Complete") }
    val buttonLabel: @Composable RowScope.() -> Unit = { Text(if (busy.value) "Completing…" else "Complete & print") }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both conditions must hold for the button to be enabled. With busy false and
        // validCheckout true it can be tapped. If busy is true or validCheckout is false it is
        // disabled, which stops a second tap while busy stays true.
        OutlinedButton(
            enabled = !busy.value && validCheckout,
            onClick = remember(scope, vm, order, tableCharge, serviceCharge, applicableDeliveryFee, discountPercent, checkoutTaxRate, ui, settings, path, module, menuCategoryId, selectedFilter, menuPage, selectedBusinessDate, menuTotalCount, selectedFloorId) {
                {
                    // remember caches this click lambda and rebuilds it only when one of the
                    // listed keys changes. Arguments captured outside that key list keep whatever
                    // values were current when it was last built. Passing false as the final
                    // argument is what marks this as the completion without printing.
                    completeCheckout(
                        order,
                        applicableDeliveryFee,
                        vm,
                        ui,
                        settings,
                        tableCharge,
                        serviceCharge,
                        discountPercent,
                        checkoutTaxRate,
                        checkout,
                        detail,
                        bluetoothDocument,
                        path,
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
                        records,
                        scope,
                        busy,
                        error,
                        false
                    )
                }
            },
            content = outlinedLabel
        )
        // This button has the same enabled rule as the outlined one, so the two are always enabled
        // or disabled together.
        Button(
            enabled = !busy.value && validCheckout,
            onClick = remember(scope, vm, order, tableCharge, serviceCharge, applicableDeliveryFee, discountPercent, checkoutTaxRate, ui, settings, path, module, menuCategoryId, selectedFilter, menuPage, selectedBusinessDate, menuTotalCount, selectedFloorId) {
                {
                    // The call matches the outlined button's call argument for argument except the
                    // final true, which is the only thing telling completeCheckout to take the
                    // printing path.
                    completeCheckout(
                        order,
                        applicableDeliveryFee,
                        vm,
                        ui,
                        settings,
                        tableCharge,
                        serviceCharge,
                        discountPercent,
                        checkoutTaxRate,
                        checkout,
                        detail,
                        bluetoothDocument,
                        path,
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
                        records,
                        scope,
                        busy,
                        error,
                        true
                    )
                }
            },
            content = buttonLabel
        )
    }
}
