/*
 * Turns the form values into a JSON payload when the save button is pressed: a copy of the
 * editor's value gets one property per field, converted by field kind, and the result goes to
 * onSave. The first failed check stops the loop, leaves onSave uncalled and shows its message in
 * the error state.
 */
package com.eltator.waiter

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

@Composable
fun RecordSaveButton(
    disabled: Boolean,
    edit: Editor,
    values: SnapshotStateMap<String, String>,
    error: MutableState<String>,
    onSave: (JsonObject) -> Unit,
) {
    // The same flag disables the button and switches its label to "Saving…".
    Button(onClick = { saveRecord(edit, onSave, values, error) }, enabled = !disabled) {
        SaveButtonLabel(disabled)
    }
}

private fun saveRecord(
    edit: Editor, onSave: (JsonObject) -> Unit, values: SnapshotStateMap<String, String>,
    error: MutableState<String>,
) {
    try {
        // Copies the value so that writing the form fields does not change the editor's own
        // object.
        val payload = edit.value.deepCopy()
        edit.fields.forEach { field ->
            val raw = values[field.key].orEmpty().trim()
            // A required field fails on blank input before its kind is checked, while optional
            // blanks go on to the per-kind rules.
            require(!field.required || raw.isNotBlank()) { "${field.label} is required." }
            when (field.kind) {
                "bool" -> payload.addProperty(field.key, raw.toBoolean())
                "pin" -> {
                    // A blank PIN is accepted only for PUT requests.
                    require(raw.matches(Regex("[0-9]{4}")) || edit.method == "PUT" && raw.isBlank()) {
                        "Enter a 4-digit PIN."
                    }
                    // For a PUT with a blank PIN, an empty string is sent rather than null.
                    payload.addProperty(field.key, raw)
                }
                "int", "reference" -> {
                    // Blank optional values become JSON null; otherwise only positive whole
                    // numbers pass, so "0" or "3.5" throws and "12" is sent as 12.
                    if (raw.isBlank() && !field.required) payload.add(field.key, JsonNull.INSTANCE)
                    else payload.addProperty(
                        field.key,
                        raw.toIntOrNull()?.takeIf { it > 0 }
                            ?: throw IllegalArgumentException("${field.label} must be a positive whole number."),
                    )
                }
                "decimal", "percentage", "signed" -> {
                    val number = raw.toBigDecimalOrNull()
                    // Only signed accepts negatives and percentage caps at 100, e.g. "-2" fails
                    // decimal and "100.5" fails percentage. A blank optional value is sent as JSON null.
                    if (number != null && (field.kind == "signed" || number.signum() >= 0) &&
                        (field.kind != "percentage" || number <= BigDecimal(100))
                    ) payload.addProperty(field.key, number)
                    else if (raw.isBlank() && !field.required) payload.add(field.key, JsonNull.INSTANCE)
                    else throw IllegalArgumentException(
                        if (field.kind == "percentage") "${field.label} must be between 0 and 100."
                        else "${field.label} must be a valid number."
                    )
                }
                "date" -> if (raw.isBlank() && !field.required) payload.add(field.key, JsonNull.INSTANCE) else payload.addProperty(
                    field.key,
                    if (raw.length == 10) LocalDate.parse(raw).atStartOfDay().toString()
                    else LocalDateTime.parse(raw).toString(),
                )
                else -> payload.addProperty(field.key, raw)
            }
        }
        // Cleared only after every field passes, just before the payload is handed over.
        error.value = ""
        onSave(payload)
    } catch (exception: Exception) {
        // Date parse failures from LocalDate or LocalDateTime also end up here, with their own
        // messages.
        error.value = exception.message ?: "Please check the fields."
    }
}
