/*
 * Draws an Exit text button that finishes the given context when it is an Activity, otherwise
 * doing nothing.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ExitButton(private val context: Context) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { (context as? Activity)?.finish() }) { Text("Exit") }
    }
}
