/*
 * Renders one category as a FilterChip in a lazy list item, using a shared MutableIntState that
 * holds the selected category id. Tapping the chip stores this category's id, so on recomposition
 * the id comparison marks it as selected.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Material chip for one [category] row in the waiter category strip.
internal class CategoryChipItem(
    private val items: List<Category>,
    private val categoryId: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        val selected = categoryId.intValue == category.id
        // The click lambda is keyed on the state and the category, so it is reused across
        // recompositions until the bound category changes.
        val onClick = remember(categoryId, category) {
            { categoryId.intValue = category.id }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(category.name) },
            modifier = Modifier.padding(end = 8.dp),
        )
    }
}
