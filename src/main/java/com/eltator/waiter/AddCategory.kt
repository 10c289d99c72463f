/*
 * Creates a category from the trimmed typed name, records it under "categories:<id>", sets the
 * editor's category field to its id and closes the form, with the working and error states
 * tracking the call.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

internal suspend fun addCategory(
    onCreateCategory: suspend (String) -> JsonObject,
    addedReferences: SnapshotStateMap<String, JsonObject>,
    values: SnapshotStateMap<String, String>,
    editor: Editor,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    newCategoryName: MutableState<String>,
    showCategoryForm: MutableState<Boolean>,
) {
    working.value = true
    error.value = ""
    try {
        val category = onCreateCategory(newCategoryName.value.trim())
        addedReferences["categories:${category.text("id")}"] = category
        // Takes the first field sourced from "categories"; if there is none, the id is stored
        // under "categoryId".
        val fieldKey = editor.fields.firstOrNull { it.source == "categories" }?.key ?: "categoryId"
        values[fieldKey] = category.text("id")
        showCategoryForm.value = false
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "The category could not be added."
    } finally {
        working.value = false
    }
}
