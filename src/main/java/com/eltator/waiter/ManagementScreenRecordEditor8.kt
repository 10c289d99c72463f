package com.eltator.waiter

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
internal fun ManagementScreenRecordEditor8(
    scope: kotlinx.coroutines.CoroutineScope,
    working: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    onCreateCounter: suspend (String) -> JsonObject,
    newCounterName: androidx.compose.runtime.MutableState<String>,
    addedReferences: androidx.compose.runtime.snapshots.SnapshotStateMap<String, JsonObject>,
    values: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    showCounterForm: androidx.compose.runtime.MutableState<Boolean>
) {
    // Disabled while a request runs or the name is blank, so one tap cannot start a second create.
    Button(
        enabled = !working.value && newCounterName.value.isNotBlank(),
        onClick = {
            scope.launch {
                working.value = true
                error.value = ""
                runCatching { onCreateCounter(newCounterName.value) }
                    .onSuccess { counter ->
                        addedReferences["counters:${counter.text("id")}"] = counter
                        // Selects the newly created station for this record.
                        values["counterId"] = counter.text("id")
                        newCounterName.value = ""
                        showCounterForm.value = false
                    }
                    .onFailure { error.value = it.message ?: "The station could not be created." }
                // Runs after either outcome so the form becomes usable again.
                working.value = false
            }
        }
    ) { Text(if (working.value) "Creating…" else "Create") }
}
