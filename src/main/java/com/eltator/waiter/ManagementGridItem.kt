/*
 * Draws one cell of a lazy grid from a list of JSON records chosen by position. If the current
 * module's title is "Dashboard", the record is shown as a dashboard summary with export and PDF
 * handlers. Otherwise it is shown as a record card with an action row. The constructor keeps the
 * caller's MutableState holders themselves, so the handlers and actions can later write busy,
 * error, editor and similar flags that the rest of the screen also reads. Reading their values
 * inside invoke ties this cell's recomposition to those states.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/** One cell of the management grid: the dashboard summary or a record card. */
internal class ManagementGridItem(
    private val items: List<JsonObject>,
    private val scope: CoroutineScope,
    private val vm: WaiterViewModel,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedBusinessDate: MutableState<LocalDate>,
    private val context: Context,
    private val reportMaximum: Float,
    private val module: MutableState<ManagementModule>,
    private val busy: MutableState<Boolean>,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val exportText: MutableState<String>,
    private val error: MutableState<String>,
    private val report: MutableState<String>,
    private val records: MutableState<List<JsonObject>>,
    private val imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val editor: MutableState<Editor?>,
    private val imageTarget: MutableState<JsonObject?>,
    private val recipe: MutableState<JsonObject?>,
    private val confirmation: MutableState<Confirmation?>,
    private val detail: MutableState<JsonObject?>,
) {

    /**
     * Renders the record at index, which must lie within items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        val record = items[index]
        // The branch depends only on an exact, case-sensitive match of the module title, so a
        // module titled "dashboard" would get the record card instead.
        if (this.module.value.title == "Dashboard") {
            // Both handlers are built anew on each recomposition with the current record as the
            // summary. They get the holders rather than their values, so they see the date and
            // lookups as they are when the user taps.
            DashboardView(
                summary = record,
                selectedDate = this.selectedBusinessDate.value,
                enabled = !this.busy.value,
                onExport = ManagementScreenDashboardExport(
                    summary = record,
                    exportLauncher = this.exportLauncher,
                    lookups = this.lookups,
                    exportText = this.exportText,
                    selectedBusinessDate = this.selectedBusinessDate,
                    scope = this.scope,
                    busy = this.busy,
                    vm = this.vm,
                    error = this.error
                ),
                onPdf = ManagementScreenDashboardPdf(
                    context = this.context,
                    summary = record,
                    lookups = this.lookups,
                    scope = this.scope,
                    busy = this.busy,
                    vm = this.vm,
                    error = this.error
                )
            )
        } else {
            // The rank is the record's position in records.value. Gson compares JsonObjects by
            // content, so two equal records both get the first match, and a record missing from
            // records gets -1. The card receives a snapshot of lookups, while the actions keep the
            // live holders they change.
            ManagementRecordCard(
                title = this.module.value.title,
                record = record,
                lookups = this.lookups.value,
                reportType = this.report.value,
                rank = this.records.value.indexOf(record),
                reportMaximum = this.reportMaximum,
                actions = {
                    ManagementActions(
                        record = record,
                        module = this.module,
                        imageLauncher = this.imageLauncher,
                        busy = this.busy,
                        editor = this.editor,
                        imageTarget = this.imageTarget,
                        recipe = this.recipe,
                        confirmation = this.confirmation,
                        detail = this.detail
                    )
                }
            )
        }
    }
}
