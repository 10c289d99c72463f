/*
 * Shows a lazy-grid card that describes receipt and kitchen printing and has one button. Pressing
 * the button sets the shared printerSettings flag to true. This card takes no further action, so
 * any response belongs to the code that reads the same state.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * printerSettings is owned by the caller; this class only ever writes true to it and never resets
 * it to false.
 */
internal class PrinterSettingsCard(
    private val printerSettings: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it; the title text below gives the meaning.
                Icon(
                    imageVector = Icons.Default.Print,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text("Receipt & kitchen printing", style = MaterialTheme.typography.titleLarge)
                Text("Choose the front receipt printer, up to five kitchen printers, and receipt paper size.")
                // This remember call has no keys, so the first lambda built at this call site is
                // reused for as long as it stays in the composition. That lambda keeps the
                // printerSettings of the instance that built it, even if a later instance holds
                // another state.
                val onPrinterSettings = remember { { printerSettings.value = true } }
                FilledTonalButton(
                    onClick = onPrinterSettings,
                ) {
                    Text("Printer settings")
                }
            }
        }
    }
}
