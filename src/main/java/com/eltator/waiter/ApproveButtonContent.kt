/*
 * Draws the approve button's label inside a Row, choosing the wording by whether printing was
 * requested.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class ApproveButtonContent(private val print: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(if (print) "Approve & print" else "Approve checkout")
    }
}
