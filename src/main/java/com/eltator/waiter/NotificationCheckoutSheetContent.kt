/*
 * Builds the checkout review form as a list of decimal-keyboard text fields for table charge,
 * service charge, discount, tax rate and, for takeaway only, delivery fee. Each field is bound to
 * a MutableState string owned by the caller, and every keystroke writes into that state as raw,
 * unparsed text. The numbers shown below the fields are not computed from that text here; they
 * arrive already computed as subtotal, beforeTax, charges and the valid flag. When valid is true
 * the form shows a grand total prefixed with the currency symbol from settings; otherwise it shows
 * a range hint. A non-blank error message is shown last.
 */
package com.eltator.waiter

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.google.gson.JsonObject

internal class NotificationCheckoutSheetContent(
    private val tableCharge: MutableState<String>,
    private val serviceCharge: MutableState<String>,
    private val takeaway: Boolean,
    private val deliveryFee: MutableState<String>,
    private val discount: MutableState<String>,
    private val tax: MutableState<String>,
    private val subtotal: Double,
    private val valid: Boolean,
    private val settings: JsonObject?,
    private val beforeTax: Double,
    private val charges: Map<String, Double>,
    private val error: String,
) {
    @Composable
    operator fun invoke() {
        Text("Review charges before approving checkout.")
        // One Decimal keyboard setting, shared by every field below.
        val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)

        OutlinedTextField(
            value = tableCharge.value,
            onValueChange = { tableCharge.value = it },
            label = { Text("Table charge") },
            keyboardOptions = keyboardOptions,
            singleLine = true
        )
        OutlinedTextField(
            value = serviceCharge.value,
            onValueChange = { serviceCharge.value = it },
            label = { Text("Service charge") },
            keyboardOptions = keyboardOptions,
            singleLine = true
        )
        // The delivery fee field appears only for takeaway orders; otherwise deliveryFee keeps
        // whatever value it already had.
        if (takeaway) {
            OutlinedTextField(
                value = deliveryFee.value,
                onValueChange = { deliveryFee.value = it },
                label = { Text("Delivery fee") },
                keyboardOptions = keyboardOptions,
                singleLine = true
            )
        }
        OutlinedTextField(
            value = discount.value,
            onValueChange = { discount.value = it },
            label = { Text("Discount %") },
            keyboardOptions = keyboardOptions,
            singleLine = true
        )
        OutlinedTextField(
            value = tax.value,
            onValueChange = { tax.value = it },
            label = { Text("Tax rate %") },
            keyboardOptions = keyboardOptions,
            singleLine = true
        )
        // The item subtotal is always shown with two decimals, for example 12.5 as 12.50, whether
        // or not the inputs are valid.
        Text("Items: ${"%.2f".format(subtotal)}")
        // The total is computed only when valid, and then charges must contain taxRate, since
        // getValue throws NoSuchElementException for a missing key.
        if (valid) {
            // When settings is null the symbol is empty, so the line starts with a blank before
            // the amount.
            val currencySymbol = settings?.let { text(it, "currencySymbol") }.orEmpty()
            // Tax is applied last, to beforeTax: 50.00 at taxRate 10 gives 55.00.
            val grandTotal = beforeTax * (1 + charges.getValue("taxRate") / 100)
            Text(
                "Grand total: $currencySymbol ${"%.2f".format(grandTotal)}",
                style = MaterialTheme.typography.titleLarge
            )
        } else {
            Text(
                "Enter non-negative charges and rates from 0 to 100%.",
                color = MaterialTheme.colorScheme.error
            )
        }
        // An empty or whitespace-only error shows nothing.
        if (error.isNotBlank()) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
