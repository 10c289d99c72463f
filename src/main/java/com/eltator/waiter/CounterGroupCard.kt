/*
 * Draws one counter's card in a grid. The index picks a counter id, and that id picks its menu
 * items from counterGroups. The id also sets the card tint, and the first item's counter name sets
 * the title. A click runs SelectCounterAction with the shared selected-counter, category and
 * search states.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

// Card for one counter's group of menu items in the counter grid.
internal class CounterGroupCard(
    private val items: List<Int>,
    private val counterGroups: Map<Int, List<MenuItem>>,
    private val selectedCounter: MutableState<Int?>,
    private val categoryId: MutableIntState,
    private val search: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val counterId = items[index]
        // getValue throws when the id has no entry, and first() throws on an empty list, so every
        // id in items needs a non-empty group in counterGroups.
        val groupItems = counterGroups.getValue(counterId)
        val groupName = groupItems.first().counterName.ifBlank { "Unassigned" }
        // Accent colour cycles through four colours by counter id.
        val accent = listOf(
            Color(0xFF00695C),
            Color(0xFF1565C0),
            Color(0xFFAD4A00),
            Color(0xFF6A1B9A),
        )[
            Math.floorMod(
                counterId,
                4,
            )
        ]
        // The action is rebuilt only when the counter id or one of the captured states changes.
        val onClick = remember(selectedCounter, counterId, categoryId, search) {
            SelectCounterAction(counterId, selectedCounter, categoryId, search)
        }
        Card(
            onClick = onClick,
            colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.10f)),
        ) {
            CounterCardContent(accent, groupName, groupItems)
        }
    }
}
