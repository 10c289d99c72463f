/*
 * Renders the waiter dashboard in Compose: numeric metrics as coloured cards in a grid that adapts
 * to the available width, and order records from Gson objects as cards that can show their line
 * items. Each metric key picks its card's colours, icon mark and label, and a key with no value
 * reads "0". A metric group and an order card each keep their own expanded flag. The group's flag
 * survives recreation through rememberSaveable; the order card's flag resets when the record's id
 * or orderId changes. formatDashboardValue turns raw numbers and ISO timestamps into display text.
 */
package com.eltator.waiter

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex

/**
 * Draws a titled group of metric cards, one per key in list order, taking each value from the map
 * and never reformatting it.
 */
@Composable
internal fun DashboardMetricGroup(
    title: String,
    keys: List<String>,
    values: Map<String, String>,
    accent: Color
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Color(0xFF172B4D), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 2.dp))
        // Grid of metric cards whose column count follows the available width
        BoxWithConstraints {
            // The column count is how many 150dp cards fit with 10dp gaps, clamped to 2..4. For
            // example, 400dp gives (400+10)/160 = 2.56, so 2 columns, and 700dp gives 710/160 =
            // 4.43, so 4 columns.
            val gap = 10.dp; val columns = max(2, min(4, ((maxWidth.value + gap.value) / (150f + gap.value)).toInt()))
            // Cards share the width left after the gaps, so 400dp with 2 columns gives (400-10)/2
            // = 195dp each. The group collapses only when the keys need more than three rows.
            val cardWidth = (maxWidth - gap * (columns - 1)) / columns; val collapsible = 3 * columns < keys.size; var expanded by rememberSaveable { mutableStateOf(false) }
            // When collapsed, only the first three full rows (3 * columns keys) are shown.
            val visibleKeys = if (expanded || !collapsible) keys else keys.take(3 * columns)
            // A short last row is padded with spacers of card width so every row has the same
            // number of slots.
            Column(verticalArrangement = Arrangement.spacedBy(gap)) { visibleKeys.chunked(columns).forEach { rowKeys -> Row(horizontalArrangement = Arrangement.spacedBy(gap)) { rowKeys.forEach { key -> PremiumMetricCard(key, values[key] ?: "0", accent, Modifier.width(cardWidth)) }; repeat(columns - rowKeys.size) { Spacer(Modifier.width(cardWidth)) } } }
                // The same button both expands and collapses, and its label follows the saved
                // flag.
                if (collapsible) Button(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.primary)) { Text(if (expanded) "Show less" else "Show more", fontWeight = FontWeight.Bold) } }
}}}

/**
 * Known keys get fixed accent and fill colours. Any other key uses the caller's accent on a
 * neutral grey fill, and "totalTables" keeps that caller accent while taking its own blue fill.
 */
@Composable
internal fun PremiumMetricCard(key: String, value: String, accent: Color, modifier: Modifier = Modifier) {
    val accentColor = when (key) {
        "availableTables" -> Color(0xFF00796B)
        "occupiedTables" -> Color(0xFFC2410C)
        "totalOrdersToday" -> Color(0xFF6A1B9A)
        "dailyRevenue" -> Color(0xFF087F5B)
        "dailyExpenses" -> Color(0xFFB45309)
        "dailyProfit" -> Color(0xFF1565C0)
        "dailyInventoryCost" -> Color(0xFF9D174D)
        else -> accent
    }

    val cardFill = when (key) {
        "totalTables" -> Color(0xFFECF3FF)
        "availableTables" -> Color(0xFFE9F6F0)
        "occupiedTables" -> Color(0xFFFFF3E6)
        "totalOrdersToday" -> Color(0xFFF1ECFC)
        "dailyRevenue" -> Color(0xFFE9F6F0)
        "dailyExpenses" -> Color(0xFFFFF3E6)
        "dailyProfit" -> Color(0xFFECF3FF)
        "dailyInventoryCost" -> Color(0xFFFCEEF2)
        else -> Color(0xFFF0F4F8)
    }

    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = cardFill),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            // A small rounded badge holds the key's mark in the accent colour over an 18% alpha
            // tint of the same colour.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accentColor.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    metricIcon(key),
                    color = accentColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            Spacer(Modifier.height(8.dp))

            // The value is shown exactly as the caller supplied it.
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )

            Spacer(Modifier.height(2.dp))

            Text(
                metricLabel(key),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * A numeric string with no fraction prints as a plain integer with no grouping, so "1500.0"
 * becomes "1500". A fractional one gets grouping and two decimals in the default locale, so
 * "1234.5" becomes "1,234.50".
 */
fun formatDashboardValue(value: String): String {
    value.toDoubleOrNull()?.let { amount ->
        return if (amount % 1.0 == 0.0) amount.toLong().toString() else "%,.2f".format(amount)
    }

    // The regex is anchored to the start, so it only matches text that begins with an ISO date, a
    // "T" and hh:mm:ss. Trailing seconds fractions or zones do not stop the match.
    val isoDateRegex = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}""")
    // A matching timestamp keeps its date part plus the first five time characters (hours and
    // minutes), joined by a space. Any other text is returned unchanged.
    return if (isoDateRegex.containsMatchIn(value)) {
        val date = value.substringBefore("T")
        val time = value.substringAfter("T").take(5)
        "$date $time"
    } else {
        value
    }
}

/**
 * Shows a tappable order summary with an id, table, amount, status and waiter, and toggles the
 * order's line items open and closed on each tap.
 */
@Composable
internal fun DashboardComplexItemView(json: JsonObject) {
    val itemId = text(json, "id")
    val orderId = text(json, "orderId")
    // Keying remember on both ids means a reused slot showing a different record starts collapsed.
    var expanded by remember(itemId, orderId) { mutableStateOf(false) }
    // The heading uses id and falls back to orderId only when id is blank.
    val title = text(json, "id").ifBlank { text(json, "orderId") }
    val tableNumber = text(json, "tableNumber")
    // The amount prefers totalAmount, then amount, and is shown raw with "-" when both are blank.
    val amount = text(json, "totalAmount").ifBlank { text(json, "amount") }
    Card(
        Modifier.fillMaxWidth().clickable { expanded = !expanded },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.fillMaxWidth().animateContentSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the title column shrink without pushing the amount off the
                // row.
                Column(Modifier.weight(1f, fill = false)) {
                    Text("#$title", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                    if (tableNumber.isNotBlank()) Text("Table $tableNumber", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(amount.ifBlank { "-" }, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SoftPill(text = text(json, "status").dashServiceStatus())
                // A record with no waiter name is labelled "API".
                Text(text(json, "waiterName").ifBlank { "API" }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.weight(1f))
                // The arrow turns 180 degrees to point up while the card is expanded.
                Icon(Icons.Rounded.KeyboardArrowDown, "Expand", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp).rotate(if (expanded) 180f else 0f))
            }
            // Line items are composed only while the card is expanded, and animateContentSize
            // animates the height change.
            if (expanded) {
                Divider(color = MaterialTheme.colorScheme.surfaceVariant)
                DashboardOrderLines(json, true)
            }
        }
    }
}

/**
 * Shows the same line items as the expandable card but with no header and no toggle, so it is
 * always open.
 */
@Composable
internal fun DashboardComplexItemExpanded(json: JsonObject) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant)
    ) {
        DashboardOrderLines(json, true)
    }
}

/** A one-character mark from the metric key's wording: tables, orders, costs, else money in. */
private fun metricIcon(key: String) = when {
    key.contains("table", true) -> "▦"
    key.contains("order", true) -> "#"
    key.contains("expense", true) || key.contains("cost", true) -> "↓"
    else -> "↑"
}

/** "totalOrdersToday" reads "Total Orders"; every other key goes through label. */
private fun metricLabel(key: String) = if (key == "totalOrdersToday") "Total Orders" else label(key)

/** A blank status reads as "-". */
private fun String.dashServiceStatus() = ifBlank { "-" }

/** A status pill in the theme's primary colour. */
@Composable
private fun SoftPill(text: String) {
    val color = MaterialTheme.colorScheme.primary
    // RoundedCornerShape(50) is 50 percent of the height, which gives fully round pill ends.
    Box(Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))) { DashboardComplexItemStatusLabel(text, color)() }
}

/** The lines of a dashboard order (orderItems, or items) while expanded; a record without lines shows nothing. */
@Composable
private fun DashboardOrderLines(json: JsonObject, expanded: Boolean) {
    // An orderItems field is used only when it is a JSON array. Otherwise an items array is tried,
    // and anything else leaves lines null.
    val lines = json.get("orderItems")?.takeIf { it.isJsonArray } ?: json.get("items")?.takeIf { it.isJsonArray }
    if (expanded && lines != null) DashboardComplexItemDetailsColumn(lines)()
}
