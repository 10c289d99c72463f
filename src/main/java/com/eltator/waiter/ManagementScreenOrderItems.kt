/*
 * Lists one order for management: a header without items, a row per order item, a line per
 * expense, and, when canEdit is true, action buttons. Each action only fills the shared editor or
 * confirmation state with a title, a path under orders/$id, an HTTP method and, for editors,
 * fields. Every button here is disabled while busy is true. The awaiting-approval notice depends
 * only on the order's status, not on canEdit.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

internal class ManagementScreenOrderItems(
    private val order: JsonObject,
    private val canEdit: Boolean,
    private val id: String,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<Editor?>,
    private val confirmation: MutableState<Confirmation?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        // Items are left out of the overview because the loop below lists them again with per-item
        // controls.
        OrderOverview(order, showItems = false)
        HorizontalDivider()
        Text("Order items", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // If "orderItems" is missing, the safe call skips the loop, so only the heading is shown.
        order.getAsJsonArray("orderItems")?.forEach {
            val item = it.asJsonObject
            Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)) {
                // Each row receives the same order id and shared states, so its actions go through
                // the same editor and confirmation state.
                ManagementItemRow(item, canEdit, id, busy, editor, confirmation)
            }
        }
        order.getAsJsonArray("expenses")?.forEach {
            val expense = it.asJsonObject
            DetailLine(text(expense, "description"), amount(text(expense, "amount")))
            // With order id "7" and expense id "3", confirming sends DELETE to
            // "orders/7/expenses/3".
            if (canEdit) TextButton({ confirmation.value = Confirmation("Remove ${text(expense, "description")}?", "orders/$id/expenses/${text(expense, "id")}", "DELETE") }, enabled = !busy.value) { removeLabel() }
        }
        if (canEdit) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ editor.value = Editor("Add item", "orders/$id/items", "POST", listOf(reference("menuItemId","Menu item","menuitems"), field("quantity","Quantity","int",true,"1"), field("specialInstructions","Instructions",required=false))) }, enabled = !busy.value) { addItemLabel() }
            // A deep copy is passed so that the editor's object and the order shown here are
            // separate JsonObjects.
            TextButton({ editor.value = Editor("Move table", "orders/$id/table", "PUT", listOf(reference("tableId","Table","tables")), order.deepCopy()) }, enabled = !busy.value) { moveTableLabel() }
            // Only these four statuses can be picked here. "CheckoutRequested" and "Completed" are
            // not among them.
            TextButton({ editor.value = Editor("Order status", "orders/$id/status", "PUT", listOf(choice("status","Status","Pending","InProgress","Ready","Served")), order.deepCopy()) }, enabled = !busy.value) { orderStatusLabel() }
            TextButton({ editor.value = Editor("Add order expense", "orders/$id/expenses", "POST", listOf(field("description","Description"), field("amount","Amount","decimal"))) }, enabled = !busy.value) { addExpenseLabel() }
        }
        // This notice is shown even when canEdit is false.
        if (text(order, "status") == "CheckoutRequested") Text("Checkout is awaiting approval. Tap the notification bell to review and complete this request.", color = attention)
    }
}

@Composable
private fun removeLabel() = Text("Remove expense")

@Composable
private fun addItemLabel() = Text("Add item")

@Composable
private fun moveTableLabel() = Text("Move table")

@Composable
private fun orderStatusLabel() = Text("Update status")

@Composable
private fun addExpenseLabel() = Text("Add expense")
