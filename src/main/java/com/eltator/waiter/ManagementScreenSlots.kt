/*
 * Module screens draw these rows from state holders shared with the rest of the management screen,
 * so a chip or button here changes the same search, filter, category, date and page that other
 * parts read. The module's title decides the wording, the icon and which counts appear. Every
 * control here that narrows the Menu list also sets the menu page back to 1, so Menu paging
 * restarts at the first page; search and status filters do this only on Menu. These functions read
 * the holders during composition, so a change to any of them recomposes the rows that use it.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.EventSeat
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.RestaurantMenu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TableRestaurant
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate

// The rows of the management grid that hold no records: heading, search, filters, and the
// loading, empty and error messages.

/** The name a module is shown under in the drawer, the top bar and the messages. */
internal fun moduleLabel(module: ManagementModule) = module.title

/**
 * The icon is picked by matching the module's title string, so a title not listed here, or one
 * spelled differently, falls back to the settings icon. With no content description, screen
 * readers skip the icon.
 */
@Composable
internal fun moduleIcon(module: ManagementModule) = Icon(
    when (module.title) {
        "Dashboard" -> Icons.Rounded.Dashboard
        "Orders" -> Icons.Rounded.ReceiptLong
        "Menu" -> Icons.Rounded.RestaurantMenu
        "Tables" -> Icons.Rounded.TableRestaurant
        "Reservations" -> Icons.Rounded.EventSeat
        "Inventory" -> Icons.Rounded.Inventory2
        "Expenses" -> Icons.Rounded.Payments
        "Staff" -> Icons.Rounded.Groups
        "Reports" -> Icons.Rounded.BarChart
        else -> Icons.Rounded.Settings
    },
    contentDescription = null
)

@Composable
internal fun ErrorMessage(errorState: MutableState<String>) {
    // Shows the current error text as it is, without checking for blank; the caller decides when
    // this row appears.
    Text(errorState.value, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
}

@Composable
internal fun SearchPlaceholder(moduleState: MutableState<ManagementModule>) {
    // The title is lowercased into the prompt, so the Menu module shows "Search menu".
    Text("Search ${moduleLabel(moduleState.value).lowercase()}")
}

@Composable
internal fun SearchLeadingIcon() {
    Icon(Icons.Rounded.Search, contentDescription = null)
}

/** Clears the search; on Menu paging restarts at the first page. Hidden while the search is empty. */
@Composable
internal fun SearchTrailingIcon(moduleState: MutableState<ManagementModule>, menuPageState: MutableIntState, searchState: MutableState<String>) {
    // Only the Menu module resets its page here; other modules leave the menu page untouched when
    // the search is cleared.
    if (searchState.value.isNotEmpty()) IconButton(onClick = {
        searchState.value = ""
        if (moduleState.value.title == "Menu") menuPageState.intValue = 1
    }) { Icon(Icons.Rounded.Close, contentDescription = "Clear search") }
}

/** The module's heading and a few counts; the counts are hidden while loading. */
@Composable
internal fun ModuleSummary(
    dateRecords: List<JsonObject>,
    moduleState: MutableState<ManagementModule>,
    lookupsState: MutableState<Map<String, List<JsonObject>>>,
    busyState: MutableState<Boolean>,
    recordsState: MutableState<List<JsonObject>>,
    menuTotalCountState: MutableIntState,
    reportState: MutableState<String>,
) {
    // The list is read once so that every count below works from the same list.
    val records = recordsState.value
    // Sums number(key) over the rows as BigDecimal from zero, then passes the plain string to
    // amount. For example, rows with amount 12.50 and 7.25 give "19.75". An empty list gives "0".
    // toPlainString keeps large or small sums out of exponent notation.
    fun total(rows: List<JsonObject>, key: String) = amount(rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.number(key) }.toPlainString())
    // Orders and Expenses count the selected business day's records, while most other modules
    // count the loaded records. The Menu item count comes from the menu total count rather than
    // the list. Orders counts any status other than Completed or Cancelled, so Open, Ready and
    // Completed give 2. For Reports, any report key other than the two named ones shows dish and
    // portion totals. An unknown module gets no counts, only the heading.
    val metrics = when (moduleState.value.title) {
        "Orders" -> listOf("Active orders" to dateRecords.count { it.text("status") !in listOf("Completed", "Cancelled") }.toString())
        "Menu" -> listOf("Menu items" to menuTotalCountState.intValue.toString(), "Categories" to lookupsState.value["categories"].orEmpty().size.toString())
        "Tables" -> listOf("Tables" to records.size.toString(), "In service" to records.count { it.text("status") == "Occupied" }.toString())
        "Reservations" -> listOf("Reservations" to records.size.toString())
        "Inventory" -> listOf("Stock items" to records.size.toString(), "Needs restocking" to records.count { recordFilter(moduleState, it) == "Low stock" }.toString())
        "Expenses" -> listOf("Entries" to dateRecords.size.toString(), "Total spending" to total(dateRecords, "amount"))
        "Staff" -> listOf("Team members" to records.size.toString())
        "Reports" -> when (reportState.value) {
            "sales-summary" -> listOf("Revenue" to total(records, "totalAmount"), "Net profit" to total(records, "profit"))
            "waiter-kpis" -> listOf("Revenue" to total(records, "revenue"))
            else -> listOf("Dishes sold" to records.size.toString(), "Total portions" to total(records, "quantity"))
        }
        else -> emptyList()
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(moduleLabel(moduleState.value), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // While busy only the heading is drawn; the counts come back once busy turns false.
        if (!busyState.value) Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Each pair is label then value, and the value is drawn larger above its label.
            metrics.forEach { (label, value) ->
                Column {
                    Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** Status chips; on Menu the server applies the filter, so paging restarts at the first page. */
@Composable
internal fun FilterChips(filters: List<String>, selectedFilterState: MutableState<String>, moduleState: MutableState<ManagementModule>, menuPageState: MutableIntState) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected by an exact string match, and tapping the selected chip again keeps
        // it selected rather than clearing it.
        items(filters) { filter ->
            FilterChip(
                selected = selectedFilterState.value == filter,
                onClick = {
                    selectedFilterState.value = filter
                    if (moduleState.value.title == "Menu") menuPageState.intValue = 1
                },
                label = { Text(filter) }
            )
        }
    }
}

/** "All" and one chip per category; choosing one restarts paging at the first page. */
@Composable
internal fun MenuCategorySelector(menuCategoryIdState: MutableState<String?>, menuPageState: MutableIntState, lookupsState: MutableState<Map<String, List<JsonObject>>>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // "All" stands for no category, so it is selected exactly when the category id is
            // null.
            FilterChip(selected = menuCategoryIdState.value == null, onClick = { menuCategoryIdState.value = null; menuPageState.intValue = 1 }, label = { Text("All") })
        }
        // With no categories loaded only the "All" chip shows. A chip is selected when its id text
        // equals the stored category id.
        items(lookupsState.value["categories"].orEmpty()) { category ->
            FilterChip(
                selected = menuCategoryIdState.value == category.text("id"),
                onClick = { menuCategoryIdState.value = category.text("id"); menuPageState.intValue = 1 },
                label = { Text(category.text("name")) }
            )
        }
    }
}

@Composable
internal fun LoadingMessage(moduleState: MutableState<ManagementModule>) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        // Uses the same lowercased module title as the search prompt, so Inventory shows "Loading
        // inventory…".
        Text("Loading ${moduleLabel(moduleState.value).lowercase()}…")
    }
}

@Composable
internal fun EmptyFloorMessage(selectedFloor: JsonObject) {
    // The floor's name text is put into the message as it stands.
    Text("No tables on ${selectedFloor.text("name")} yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * With a search, filter, category or another day chosen, offers to clear them; otherwise says the
 * module has no records yet.
 */
@Composable
internal fun EmptyRecordsMessage(
    selectedFilterState: MutableState<String>,
    selectedBusinessDateState: MutableState<LocalDate>,
    menuCategoryIdState: MutableState<String?>,
    menuPageState: MutableIntState,
    moduleState: MutableState<ManagementModule>,
    searchState: MutableState<String>,
) {
    val noun = moduleLabel(moduleState.value).lowercase()
    // Each term compares one selection with its default: the "All" filter, a blank search, no
    // category and today's date. LocalDate.now() is read at composition, so a date kept from
    // yesterday counts as filtered after midnight. With every default in place on Tables, the
    // message reads "No tables yet".
    val filtered = selectedFilterState.value != "All" || searchState.value.isNotBlank() || menuCategoryIdState.value != null ||
        selectedBusinessDateState.value != LocalDate.now()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(if (filtered) "No matching results" else "No $noun yet", style = MaterialTheme.typography.titleMedium)
        Text(
            if (filtered) "Try a different name or clear your filters." else "Your $noun will appear here when available.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The button restores exactly the defaults tested above, so filtered becomes false
        // afterwards. It sets the menu page to 1 whatever the module.
        if (filtered) TextButton(onClick = {
            selectedFilterState.value = "All"
            searchState.value = ""
            menuCategoryIdState.value = null
            selectedBusinessDateState.value = LocalDate.now()
            menuPageState.intValue = 1
        }) { Text("Clear filters") }
    }
}
