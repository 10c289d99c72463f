/*
 * Renders the Create button for a new counter. It launches the suspend creator in the given scope,
 * stores the returned object under a "counters:" key built from its id, selects that id and closes
 * the form. The shared working flag disables the button while the request runs.
 */
package com.eltator.waiter

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CreateCounterButton(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    onCreateCounter: suspend (String) -> JsonObject,
    newCounterName: MutableState<String>,
    addedReferences: SnapshotStateMap<String, JsonObject>,
    values: SnapshotStateMap<String, String>,
    showCounterForm: MutableState<Boolean>
) {
    // A blank or whitespace-only name keeps the button disabled, so a name like "  " never reaches
    // the creator.
    Button(
        enabled = !working.value && newCounterName.value.isNotBlank(),
        onClick = {
            scope.launch {
                working.value = true
                error.value = ""
                // Exceptions thrown by the creator land in onFailure, and a null message falls
                // back to a fixed text.
                runCatching { onCreateCounter(newCounterName.value) }
                    .onSuccess { counter ->
                        addedReferences["counters:${counter.text("id")}"] = counter
                        values["counterId"] = counter.text("id")
                        newCounterName.value = ""
                        showCounterForm.value = false
                    }
                    .onFailure { error.value = it.message ?: "The station could not be created." }
                // Runs after either outcome, so the button is enabled again.
                working.value = false
            }
        }
    ) { Text(if (working.value) "Creating…" else "Create") }
}
