/*
 * Selects a counter when called, storing counterId, resetting categoryId to 0 and clearing the
 * search text, so the previous counter's filters do not stay.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectCounterAction(
    private val counterId: Int,
    private val selectedCounter: MutableState<Int?>,
    private val categoryId: MutableIntState,
    private val search: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCounter.value = counterId
        categoryId.intValue = 0
        search.value = ""
    }
}
