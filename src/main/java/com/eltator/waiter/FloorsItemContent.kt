/*
 * Shows the floors section of the waiter screen: a row of filter chips, a delete button for the
 * selected floor, and hint texts. Chip clicks write the shared selectedFloorId and reset
 * selectedFilter to "All". The delete button only stores a Confirmation holding a path and
 * "DELETE" for other code to act on. Table counts come from records, and deletion is gated by
 * floorRecords.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * selectedFloor and floorRecords are plain values, not state, so they are used as given; nothing
 * here checks that they match selectedFloorId or records.
 */
internal class FloorsItemContent(
    private val selectedFloorId: MutableState<String?>,
    private val selectedFilter: MutableState<String>,
    private val floors: List<JsonObject>,
    private val selectedFloor: JsonObject?,
    private val floorRecords: List<JsonObject>,
    private val records: MutableState<List<JsonObject>>,
    private val busy: MutableState<Boolean>,
    private val confirmation: MutableState<Confirmation?>
) {

    @Composable
    fun Content(
        scope: LazyGridItemScope
    ) {

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Floors", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The header item comes before the floor items, so "All floors" is always the
                // leftmost chip.
                item { floorFilterHeader(selectedFloorId, selectedFilter, records) }
                // Keying by floor id keeps each chip's identity when the list changes; LazyRow
                // needs these ids to be unique.
                items(floors, key = { text(it, "id") }) { floor ->
                    floorItemContent(floor, selectedFloorId, selectedFilter, records)
                }
            }
            // The delete button and its hint appear only while a floor is selected.
            selectedFloor?.let { floor ->
                TextButton(
                    onClick = { confirmation.value = Confirmation("Delete ${text(floor, "name")}?", "floors/${text(floor, "id")}", "DELETE") },
                    // A floor can only be deleted once it has no tables left
                    enabled = !busy.value && floorRecords.isEmpty(),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { floorDeleteLabel() }
                // This hint shows under the same condition that disables the button, which
                // explains why it is greyed out.
                if (floorRecords.isNotEmpty()) {
                    Text(
                        "Move or remove this floor's tables before deleting it.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The hint is hidden while busy, so an empty list during a load shows no advice.
            if (floors.isEmpty() && !busy.value) {
                Text("Add a floor first, then add its tables.", style = MaterialTheme.typography.bodyMedium)
            }
        }

    }
}

/** The "All floors" chip with the count of all tables; choosing it clears the floor and the status filter. */
@Composable
internal fun floorFilterHeader(selectedFloorId: MutableState<String?>, selectedFilter: MutableState<String>, records: MutableState<List<JsonObject>>) {
    FilterChip(
        selected = selectedFloorId.value == null,
        onClick = { selectedFloorId.value = null; selectedFilter.value = "All" },
        label = { Text("All floors (${records.value.size})") }
    )
}

/** One floor's chip with its table count; choosing it shows that floor's tables. */
@Composable
internal fun floorItemContent(floor: JsonObject, selectedFloorId: MutableState<String?>, selectedFilter: MutableState<String>, records: MutableState<List<JsonObject>>) {
    FilterChip(
        selected = selectedFloorId.value == text(floor, "id"),
        onClick = { selectedFloorId.value = text(floor, "id"); selectedFilter.value = "All" },
        label = { Text("${text(floor, "name")} (${records.value.count { text(it, "floorId") == text(floor, "id") }})") }
    )
}

@Composable
internal fun floorDeleteLabel() = Text("Delete floor")
