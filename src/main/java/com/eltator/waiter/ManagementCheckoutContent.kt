/*
 * Renders the checkout form for one order as a callable Compose object. The caller passes text
 * states for the editable charges and rates, plus totals it has already computed. Invoking the
 * object lays out the order summary, the input fields, the total lines and any messages. Typing
 * only writes the raw string back into the caller's MutableState. Parsing, validation and the
 * totals come from the caller and show up here only when the object is rebuilt with new values.
 */
package com.eltator.waiter

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.google.gson.JsonObject

// Checkout section for an order: editable charges and rates followed by the computed totals.
internal class ManagementCheckoutContent(
    private val order: JsonObject,
    private val tableCharge: MutableState<String>,
    private val serviceCharge: MutableState<String>,
    private val isTakeaway: Boolean,
    private val deliveryFee: MutableState<String>,
    private val discountPercent: MutableState<String>,
    private val checkoutTaxRate: MutableState<String>,
    private val itemsSubtotal: Double,
    private val expenses: Double,
    private val discount: Double,
    private val tax: Double,
    private val settings: JsonObject?,
    private val pretax: Double,
    private val validCheckout: Boolean,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        OrderOverview(order)
        HorizontalDivider()
        // Each field stores the raw text without parsing it, so partial input such as "12." stays
        // editable. The decimal keyboard is only a hint and does not reject other characters.
        OutlinedTextField(
            value = tableCharge.value,
            onValueChange = { tableCharge.value = it },
            label = { Text("Table charge") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(
            value = serviceCharge.value,
            onValueChange = { serviceCharge.value = it },
            label = { Text("Service charge") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // The delivery fee field appears only for takeaway orders, but deliveryFee keeps whatever
        // value it already holds.
        if (isTakeaway) {
            OutlinedTextField(
                value = deliveryFee.value,
                onValueChange = { deliveryFee.value = it },
                label = { Text("Delivery fee") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        OutlinedTextField(
            value = discountPercent.value,
            onValueChange = { discountPercent.value = it },
            label = { Text("Discount %") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(
            value = checkoutTaxRate.value,
            onValueChange = { checkoutTaxRate.value = it },
            label = { Text("Tax rate %") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        DetailLine("Items", amount(itemsSubtotal.toString()))
        // The expenses line is hidden only when expenses is exactly 0.0.
        if (expenses != 0.0) DetailLine("Other expenses", amount(expenses.toString()))
        // The minus sign is added here, so discount is shown as a positive amount: 5.0 displays as
        // "-" followed by amount("5.0").
        DetailLine("Discount", "-" + amount(discount.toString()))
        DetailLine("Tax", amount(tax.toString()))
        val currencySymbol = settings?.text("currencySymbol")
        // The grand total is pretax + tax, so 90.0 and 9.0 give amount("99.0"). Without settings
        // or a currency symbol, the text starts with a single space.
        DetailLine("Grand total", (currencySymbol ?: "") + " " + amount((pretax + tax).toString()))
        HorizontalDivider()
        Text(
            text = "Complete the order with or without printing. Inventory and table availability update automatically.",
            style =
                MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // validCheckout is decided by the caller; this text only states the rule it is meant to
        // enforce.
        if (!validCheckout) {
            Text(
                text = "Enter valid non-negative charges and rates from 0 to 100%.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // A blank error string hides the message, so an empty value clears it.
        if (error.value.isNotBlank()) {
            Text(
                text = error.value,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
