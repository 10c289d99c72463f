/*
 * Supplies a drop-in Text composable that shows Burmese wording when the device's primary locale
 * language is "my", along with the lookup logic behind it. The composable checks the locale, tries
 * an exact-phrase table, and falls back to localizeMyanmar. It then hands every original styling
 * argument to Material 3 Text unchanged. localizeMyanmar tries the same table, then a fixed
 * sequence of anchored regular expressions that carry numbers, names or nested phrases into
 * Burmese templates, recursing on captured sub-phrases; it returns the input as is when nothing
 * matches. The only shared state is the immutable private phrase table.
 */
package com.eltator.waiter

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Takes the same parameters, with the same defaults, as Material 3 Text, so call sites can switch
 * between the two without other changes. Only the text argument is ever altered, and only when the
 * primary locale is Burmese.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
) {
    // Reading LocalConfiguration inside composition makes this Text recompose when the
    // configuration, including the locale list, changes. That way the displayed language follows a
    // system language switch.
    val configuration = LocalConfiguration.current
    // Only the first, highest-priority locale decides, so a device set to English first and
    // Burmese second gets English. language is the bare language code, so a Burmese locale with
    // any region still yields "my".
    val language = configuration.locales[0].language
    // For any other language the text passes through untouched. The table is checked here before
    // the call, and localizeMyanmar checks it again as its first step, so the result is the same
    // either way. Example: "Orders" takes its table entry, while "Table 4" misses the table and is
    // rewritten by the Table pattern.
    val displayText = if (language == "my") MYANMAR_TEXTS[text] ?: localizeMyanmar(text) else text
    // The name is fully qualified because an unqualified Text here would resolve to this function
    // and call itself.
    androidx.compose.material3.Text(
        text = displayText,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = style,
    )
}

/**
 * Pure function, usable outside composition. Patterns are tried strictly in source order and the
 * first whole-string match returns, so a more specific pattern must stay above any broader one
 * that would also match. Matching is case-sensitive unless IGNORE_CASE is given.
 */
fun localizeMyanmar(text: String): String {
    // Exact, case-sensitive lookup of the whole string. A phrase present in the table never
    // reaches the patterns, so "Search food or drink" takes its table entry rather than the Search
    // template below.
    MYANMAR_TEXTS[text]?.let { return it }
    // Digits with comma separators are accepted and copied verbatim. For example, "1,250 items
    // sold" keeps "1,250" in the Burmese sentence; the number is never reformatted.
    Regex("^([0-9,]+) items sold$").matchEntire(text)?.let {
        return "စုစုပေါင်း ${it.groupValues[1]} ခု ရောင်းချပြီး"
    }
    // Needs the count directly before " sold", so "12 portions sold" does not match here and
    // reaches the portions pattern further down.
    Regex("^([0-9,]+) sold$").matchEntire(text)?.let {
        return "${it.groupValues[1]} ခု ရောင်းချပြီး"
    }
    // Only digits are allowed after the hash sign, so a label such as "Order #A1" is not matched
    // by this pattern.
    Regex("^Order #([0-9]+)$").matchEntire(text)?.let {
        return "အမှာစာ #${it.groupValues[1]}"
    }
    // Everything after the colon and space, such as a shop name, is copied verbatim without
    // translation.
    Regex("^Shop: (.+)$").matchEntire(text)?.let {
        return "ဆိုင်: ${it.groupValues[1]}"
    }
    // Must stay above the plain Table pattern. Otherwise "Table 5 order" would match there with "5
    // order" captured, leaving the English word in the output.
    Regex("^Table (.+) order$").matchEntire(text)?.let {
        return "စားပွဲ ${it.groupValues[1]} အမှာစာ"
    }
    // Captures anything after "Table ", so labels like "Table B2" work as well as numbers. Because
    // it is this broad, a text like "Table Aung · Waiter" is taken whole here and never reaches
    // the role patterns below.
    Regex("^Table (.+)$").matchEntire(text)?.let {
        return "စားပွဲ ${it.groupValues[1]}"
    }
    // Plain digits only; "1,200 seats" falls through to later patterns and ends up unchanged.
    Regex("^(\\d+) seats$").matchEntire(text)?.let {
        return "ထိုင်ခုံ ${it.groupValues[1]} ခု"
    }
    // The optional s accepts both "1 item" and "3 items", and IGNORE_CASE also accepts "3 Items".
    // The end anchor keeps "3 items · Table 2" out of this pattern, so it reaches the next one.
    Regex("^(\\d+) items?$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "ပစ္စည်း ${it.groupValues[1]} ခု"
    }
    // The text after the middle dot is copied as is, not localized.
    Regex("^(\\d+) items · (.+)$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "ပစ္စည်း ${it.groupValues[1]} ခု · ${it.groupValues[2]}"
    }
    // Only the plural "days" with digits matches; "1 day" falls through unchanged.
    Regex("^(\\d+) days$").matchEntire(text)?.let {
        return "${it.groupValues[1]} ရက်"
    }
    // The count is moved after the Burmese approval phrase to fit Burmese word order.
    Regex("^(\\d+) awaiting approval$").matchEntire(text)?.let {
        return "အတည်ပြုရန် ${it.groupValues[1]} ခု"
    }
    // The parentheses are escaped so they match literally; "All floors (3)" keeps "(3)" after the
    // Burmese phrase.
    Regex("^All floors \\((\\d+)\\)$").matchEntire(text)?.let {
        return "အထပ်အားလုံး (${it.groupValues[1]})"
    }
    // The captured value, such as a currency code, is inserted without translation.
    Regex("^Amounts in (.+)$").matchEntire(text)?.let {
        return "ငွေပမာဏ ${it.groupValues[1]} ဖြင့်"
    }
    // The captured name moves to the front of the Burmese sentence, matching Burmese word order.
    Regex("^Ordering as (.+)$").matchEntire(text)?.let {
        return "${it.groupValues[1]} အဖြစ် မှာယူနေသည်"
    }
    Regex("^Active order #(\\d+) \u00b7 (.+)$").matchEntire(text)?.let {
        return "လက်ရှိအမှာစာ #${it.groupValues[1]} · ${localizeMyanmar(it.groupValues[2])}"
    }
    Regex("^Order #(\\d+)$").matchEntire(text)?.let {
        return "အမှာစာ #${it.groupValues[1]}"
    }
    // Requires exactly two spaces after Total, and both spaces are kept in the output; "Total 500"
    // with one space is returned unchanged.
    Regex("^Total  (.+)$").matchEntire(text)?.let {
        return "စုစုပေါင်း  ${it.groupValues[1]}"
    }
    // The percentage text is copied as captured, so "Includes 5% tax" keeps the 5.
    Regex("^Includes (.+)% tax$").matchEntire(text)?.let {
        return "အခွန် ${it.groupValues[1]}% ပါဝင်သည်"
    }
    // The searched-for noun is localized recursively and placed before the verb. Example: "Search
    // menu items" captures "menu items", which misses the case-sensitive table (only "Menu items"
    // is there) and every pattern, so the English words stay inside the Burmese sentence.
    // Recursion always ends because each capture is shorter than its input.
    Regex("^Search (.+)$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "${localizeMyanmar(it.groupValues[1])} ရှာရန်"
    }
    // Requires the single ellipsis character. "Loading receipt..." with three dots is matched only
    // by its own table entry.
    Regex("^Loading (.+)…$").matchEntire(text)?.let {
        return "${localizeMyanmar(it.groupValues[1])} ခေါ်ယူနေသည်…"
    }
    // Fixed phrases such as "Add table" and "Add new" are table entries caught at the top. This
    // template handles other objects: "Add Floors" recursively localizes "Floors" through the
    // table.
    Regex("^Add (.+)$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "${localizeMyanmar(it.groupValues[1])} ထည့်ရန်"
    }
    // Same shape as Add: "Edit Categories" localizes "Categories" recursively and places it before
    // the Burmese verb.
    Regex("^Edit (.+)$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "${localizeMyanmar(it.groupValues[1])} ပြင်ရန်"
    }
    // The item name is copied without localization, and the trailing question mark is required for
    // a match.
    Regex("^Delete (.+)\\?$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "${it.groupValues[1]} ကို ဖျက်မလား?"
    }
    // As with delete, the name is kept verbatim and the question mark is required.
    Regex("^Remove (.+)\\?$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "${it.groupValues[1]} ကို ဖယ်မလား?"
    }
    // Catches the texts the earlier sold pattern rejects, such as "12 portions sold".
    Regex("^(\\d+) portions sold$").matchEntire(text)?.let {
        return "${it.groupValues[1]} ပွဲ ရောင်းပြီး"
    }
    // Requires digits and the plural "items"; "View all items" without a count falls through.
    Regex("^View all (\\d+) items$").matchEntire(text)?.let {
        return "ပစ္စည်း ${it.groupValues[1]} ခုလုံး ကြည့်ရန်"
    }
    // "printers?" covers both "1 printer" and "2 printers"; the count is copied and not checked
    // against the word form.
    Regex("^Print once to (\\d+) printers?$").matchEntire(text)?.let {
        return "ပရင်တာ ${it.groupValues[1]} လုံးသို့ တစ်ကြိမ်ပုံနှိပ်ရန်"
    }
    Regex("^(\\d+) completed orders$").matchEntire(text)?.let {
        return "ပြီးစီးသော အမှာစာ ${it.groupValues[1]} ခု"
    }
    // Matches a name followed by a middle dot and one of five role words, and translates only the
    // role, through the table. The role alternation is case-sensitive, so "Aung · waiter" falls
    // through.
    Regex("^(.+) \u00b7 (Admin|Manager|Cashier|Waiter|Kitchen)$").matchEntire(text)?.let {
        return "${it.groupValues[1]} · ${localizeMyanmar(it.groupValues[2])}"
    }
    // Uses the same role list inside parentheses: "Aung (Admin)" keeps the name and translates
    // Admin.
    Regex("^(.+) \\((Admin|Manager|Cashier|Waiter|Kitchen)\\)$").matchEntire(text)?.let {
        return "${it.groupValues[1]} (${localizeMyanmar(it.groupValues[2])})"
    }
    // The noun is localized recursively. Because the table is case-sensitive, "No Orders yet" is
    // fully translated, while in "No orders yet" the lowercase noun stays in English.
    Regex("^No (.+) yet$", RegexOption.IGNORE_CASE).matchEntire(text)?.let {
        return "${localizeMyanmar(it.groupValues[1])} မရှိသေးပါ"
    }
    // The final period is escaped and required; the captured noun is localized recursively, as
    // with the "No … yet" pattern.
    Regex("^Your (.+) will appear here when available\\.$", RegexOption.IGNORE_CASE)
        .matchEntire(text)?.let {
            return "${localizeMyanmar(it.groupValues[1])} ရရှိလာသောအခါ ဤနေရာတွင် ပြပါမည်။"
        }
    // Last pattern. "Quantity per serving" and "Recipe quantities per serving" never reach it
    // because they are table entries, so it handles amounts such as "200 g per serving", moving
    // the amount after the Burmese prefix.
    Regex("^(.+) per serving$").matchEntire(text)?.let {
        return "တစ်ပွဲလျှင် ${it.groupValues[1]}"
    }
    // Unmatched text is returned unchanged, so a missing translation shows English instead of
    // failing. Recursive calls rely on this to leave unknown sub-phrases as they are.
    return text
}

/**
 * Keys must equal the displayed English exactly, including case, punctuation and typographic
 * characters. "You’re all caught up" uses a curly apostrophe and "Saving…" a single ellipsis
 * character, so a straight apostrophe or three dots would miss. A new entry here takes effect for
 * both Text and localizeMyanmar, and it wins over any pattern that would match the same string.
 */
private val MYANMAR_TEXTS = mapOf(
    "Daily summary" to "နေ့စဉ်အနှစ်ချုပ်",
    "Total Orders" to "အမှာစာ စုစုပေါင်း",
    "Sold menu" to "ရောင်းချပြီး မီနူး",
    "No menu sales on this date" to "ဤနေ့တွင် မီနူးရောင်းချမှု မရှိပါ",
    "Update the API to view daily dashboard history." to "ယခင်နေ့ အနှစ်ချုပ်ကြည့်ရန် API ကို အဆင့်မြှင့်ပါ။",
    "Auto-approve new orders" to "အမှာစာအသစ်များကို အလိုအလျောက် အတည်ပြုရန်",
    "Checkout always needs approval" to "ငွေရှင်းရန် အတည်ပြုချက် အမြဲလိုအပ်သည်",
    "Takeaway receipt" to "ပါဆယ် ဘောင်ချာ",
    "Loading receipt..." to "ဘောင်ချာ ရယူနေသည်...",
    "Choose a counter" to "ကောင်တာ ရွေးချယ်ပါ",
    "Change counter" to "ကောင်တာ ပြောင်းရန်",
    "Total Active Orders" to "လက်ရှိအမှာစာ စုစုပေါင်း",
    "Available Tables" to "စားပွဲလွတ်များ",
    "Occupied Tables" to "အသုံးပြုနေသော စားပွဲများ",
    "Total Tables" to "စားပွဲ စုစုပေါင်း",
    "Daily Revenue" to "ယနေ့ဝင်ငွေ",
    "Daily Expenses" to "ယနေ့အသုံးစရိတ်",
    "Daily Inventory Cost" to "ယနေ့ကုန်ကြမ်းကုန်ကျစရိတ်",
    "Daily Profit" to "ယနေ့အမြတ်",
    "Total Orders Today" to "ယနေ့အမှာစာ စုစုပေါင်း",
    "Pending Orders" to "စောင့်ဆိုင်းနေသော အမှာစာများ",
    "In Progress Orders" to "ဆောင်ရွက်ဆဲ အမှာစာများ",
    "Completed Orders Today" to "ယနေ့ပြီးစီးသော အမှာစာများ",
    "Today Sold Menu Total" to "ယနေ့ရောင်းချရသော စုစုပေါင်းအရေအတွက်",
    "Recent Orders" to "မကြာသေးမီက အမှာစာများ",
    "Today's sold menu" to "ယနေ့ရောင်းချရသော မီနူးများ",
    "No completed menu sales today" to "ယနေ့ ငွေရှင်းပြီးသော မီနူးရောင်းအား မရှိသေးပါ",
    "Details" to "အသေးစိတ်",
    "No table" to "စားပွဲမရှိ",
    "Table Id" to "စားပွဲ ID",
    "Waiter Id" to "စားပွဲထိုး ID",
    "Is Takeaway" to "ပါဆယ်အမှာစာ",
    "Table Charge" to "စားပွဲခ",
    "Service Charge" to "ဝန်ဆောင်ခ",
    "Delivery Fee" to "ပို့ဆောင်ခ",
    "Discount Percent" to "လျှော့ဈေး ရာခိုင်နှုန်း",
    "Tax Rate" to "အခွန်နှုန်း",
    "Inventory Cost" to "ကုန်ကြမ်းကုန်ကျစရိတ်",
    "Created At" to "ဖန်တီးချိန်",
    "Updated At" to "နောက်ဆုံးပြင်ဆင်ချိန်",
    "Order Items" to "အမှာစာပါ ပစ္စည်းများ",
    "Cancelled At" to "ပယ်ဖျက်ချိန်",
    "Cancelled By Staff Id" to "ပယ်ဖျက်သူ ဝန်ထမ်း ID",
    "Cancellation Reason" to "ပယ်ဖျက်ရသည့် အကြောင်းရင်း",
    "Restaurant management" to "စားသောက်ဆိုင် စီမံခန့်ခွဲမှု",
    "Shop ID" to "ဆိုင် ID",
    "Use the Shop ID shown in Versa Admin" to "Versa Admin တွင် ပြထားသော ဆိုင် ID ကို အသုံးပြုပါ",
    "Connect" to "ချိတ်ဆက်ရန်",
    "Connect to shop" to "ဆိုင်နှင့် ချိတ်ဆက်ရန်",
    "Connecting..." to "ချိတ်ဆက်နေသည်...",
    "Choose account" to "အကောင့်ရွေးချယ်ရန်",
    "Choose your account" to "သင့်အကောင့်ကို ရွေးချယ်ပါ",
    "4-digit PIN" to "ဂဏန်း ၄ လုံး PIN",
    "Signing in..." to "ဝင်ရောက်နေသည်...",
    "Sign in" to "ဝင်ရောက်ရန်",
    "Change shop" to "ဆိုင်ပြောင်းရန်",
    "Select table" to "စားပွဲရွေးချယ်ရန်",
    "Manage" to "စီမံရန်",
    "Manager View" to "မန်နေဂျာ မြင်ကွင်း",
    "Today" to "ယနေ့",
    "Back to today" to "ယနေ့သို့ ပြန်သွားရန်",
    "Switch user" to "အသုံးပြုသူပြောင်းရန်",
    "Exit app?" to "အက်ပ်မှ ထွက်မလား?",
    "Your signed-in session will remain available when you return." to "ပြန်ဝင်လာသောအခါ လက်ရှိအကောင့်ကို ဆက်လက်အသုံးပြုနိုင်ပါမည်။",
    "Exit" to "ထွက်ရန်",
    "Stay" to "ဆက်နေရန်",
    "Sign out" to "ထွက်ရန်",
    "Search food or drink" to "အစားအစာ သို့မဟုတ် သောက်စရာ ရှာရန်",
    "All" to "အားလုံး",
    "No menu items found" to "မီနူးပစ္စည်း မတွေ့ပါ",
    "Waiting for admin" to "အက်ဒမင် အတည်ပြုမှု စောင့်နေသည်",
    "Request checkout" to "ငွေရှင်းရန် တောင်းဆိုရန်",
    "Request checkout?" to "ငွေရှင်းရန် တောင်းဆိုမလား?",
    "The admin/cashier will be notified and must approve before the receipt is printed." to "ဘောင်ချာမထုတ်မီ အက်ဒမင် သို့မဟုတ် ငွေကိုင်ထံ အသိပေးပြီး အတည်ပြုရပါမည်။",
    "Send request" to "တောင်းဆိုချက်ပို့ရန်",
    "Cancel" to "ပယ်ဖျက်ရန်",
    "Order notes" to "အမှာစာ မှတ်ချက်",
    "Sending..." to "ပို့နေသည်...",
    "Send order" to "အမှာစာပို့ရန်",
    "Continue ordering" to "ဆက်လက်မှာယူရန်",
    "Awaiting approval" to "အတည်ပြုချက် စောင့်နေသည်",
    "Review & send" to "စစ်ဆေးပြီး ပို့ရန်",
    "OK" to "အိုကေ",
    "Dashboard" to "ပင်မစာမျက်နှာ",
    "Orders" to "အမှာစာများ",
    "Menu" to "မီနူး",
    "Categories" to "အမျိုးအစားများ",
    "Tables" to "စားပွဲများ",
    "Floors" to "အထပ်များ",
    "Reservations" to "ကြိုတင်ဘိုကင်များ",
    "Inventory" to "ကုန်လှောင်ရုံ",
    "Expenses" to "စရိတ်များ",
    "Staff" to "ဝန်ထမ်းများ",
    "Reports" to "အစီရင်ခံစာများ",
    "Settings" to "ဆက်တင်များ",
    "Approvals" to "အတည်ပြုချက်များ",
    "Notifications" to "အသိပေးချက်များ",
    "Approve" to "အတည်ပြုရန်",
    "Approve & print" to "အတည်ပြုပြီး ပုံနှိပ်ရန်",
    "Refresh" to "ပြန်လည်ဖွင့်ရန်",
    "Close" to "ပိတ်ရန်",
    "Search" to "ရှာဖွေရန်",
    "Add new" to "အသစ်ထည့်ရန်",
    "Add table" to "စားပွဲထည့်ရန်",
    "Add floor" to "အထပ်ထည့်ရန်",
    "Delete floor" to "အထပ်ဖျက်ရန်",
    "Edit" to "ပြင်ရန်",
    "Delete" to "ဖျက်ရန်",
    "Save" to "သိမ်းဆည်းရန်",
    "Saving…" to "သိမ်းနေသည်…",
    "Confirm" to "အတည်ပြုရန်",
    "Change photo" to "ဓာတ်ပုံပြောင်းရန်",
    "Ingredients" to "ကုန်ကြမ်းများ",
    "Adjust stock" to "လက်ကျန်ပြင်ရန်",
    "Update status" to "အခြေအနေပြင်ရန်",
    "View order" to "အမှာစာကြည့်ရန်",
    "Add item" to "ပစ္စည်းထည့်ရန်",
    "Move table" to "စားပွဲပြောင်းရန်",
    "Add expense" to "စရိတ်ထည့်ရန်",
    "Remove expense" to "စရိတ်ဖယ်ရန်",
    "Remove" to "ဖယ်ရန်",
    "Checkout" to "ငွေရှင်းရန်",
    "Print receipt" to "ဘောင်ချာပုံနှိပ်ရန်",
    "Print invoice" to "ငွေတောင်းခံလွှာ ပုံနှိပ်ရန်",
    "Complete & print" to "ပြီးစီးပြီး ပုံနှိပ်ရန်",
    "Completing…" to "ပြီးစီးအောင်လုပ်နေသည်…",
    "Print / PDF" to "ပုံနှိပ် / PDF",
    "Export CSV" to "CSV ထုတ်ရန်",
    "Clear filters" to "စစ်ထုတ်မှုရှင်းရန်",
    "No matching results" to "ကိုက်ညီသော ရလဒ်မရှိပါ",
    "Try a different name or clear your filters." to "အခြားအမည်ဖြင့် ရှာပါ သို့မဟုတ် စစ်ထုတ်မှုကို ရှင်းပါ။",
    "You’re all caught up" to "အားလုံး စစ်ဆေးပြီးပါပြီ",
    "New orders and checkout requests will appear here." to "အမှာစာအသစ်နှင့် ငွေရှင်းတောင်းဆိုချက်များကို ဤနေရာတွင် ပြပါမည်။",
    "Optional" to "မထည့်လည်းရသည်",
    "Unassigned" to "မသတ်မှတ်ရသေး",
    "Enabled" to "ဖွင့်ထားသည်",
    "Disabled" to "ပိတ်ထားသည်",
    "Order items" to "အမှာစာ ပစ္စည်းများ",
    "This change will be saved for the restaurant." to "ဤပြောင်းလဲမှုကို စားသောက်ဆိုင်အတွက် သိမ်းဆည်းပါမည်။",
    "Complete this order before printing the receipt. Inventory and table availability will update automatically." to "ဘောင်ချာမထုတ်မီ အမှာစာကို ပြီးစီးပါ။ ကုန်လက်ကျန်နှင့် စားပွဲအခြေအနေ အလိုအလျောက် ပြောင်းလဲပါမည်။",
    "Checkout is awaiting approval. Tap the notification bell to review and complete this request." to "ငွေရှင်းရန် အတည်ပြုချက်စောင့်နေသည်။ စစ်ဆေးပြီး ပြီးစီးရန် အသိပေးချက်ခေါင်းလောင်းကို နှိပ်ပါ။",
    "Receipt & kitchen printing" to "ဘောင်ချာနှင့် မီးဖိုချောင် ပုံနှိပ်ခြင်း",
    "Choose the front receipt printer, up to five kitchen printers, and receipt paper size." to "ရှေ့ကောင်တာ ဘောင်ချာပရင်တာ၊ မီးဖိုချောင်ပရင်တာ ၅ လုံးအထိနှင့် စာရွက်အရွယ်အစားကို ရွေးပါ။",
    "Printer settings" to "ပရင်တာ ဆက်တင်များ",
    "Receipt & kitchen printers" to "ဘောင်ချာနှင့် မီးဖိုချောင် ပရင်တာများ",
    "Print kitchen order" to "မီးဖိုချောင်အမှာစာ ပုံနှိပ်ရန်",
    "Printer choices are saved for this restaurant on this Android device." to "ဤစားသောက်ဆိုင်အတွက် ပရင်တာရွေးချယ်မှုများကို ဤ Android စက်တွင် သိမ်းပါမည်။",
    "Receipt" to "ဘောင်ချာ",
    "Kitchen" to "မီးဖိုချောင်",
    "Kitchen printers (up to 5)" to "မီးဖိုချောင် ပရင်တာများ (၅ လုံးအထိ)",
    "Front receipt printer (choose 1)" to "ရှေ့ကောင်တာ ဘောင်ချာပရင်တာ (၁ လုံးရွေးပါ)",
    "Allow nearby devices" to "အနီးရှိစက်များ အသုံးပြုခွင့်ပေးရန်",
    "No paired printers found." to "ချိတ်ဆက်ထားသော ပရင်တာ မတွေ့ပါ။",
    "A saved printer is unavailable. Pair it again or choose another printer." to "သိမ်းထားသော ပရင်တာ မရနိုင်ပါ။ ပြန်ချိတ်ဆက်ပါ သို့မဟုတ် အခြားပရင်တာရွေးပါ။",
    "Pair printers" to "ပရင်တာများ ချိတ်ဆက်ရန်",
    "Receipt paper" to "ဘောင်ချာစာရွက်",
    "Confirm paper size in Android's printer service. Bluetooth uses the printer's configured width." to "Android ပရင်တာဝန်ဆောင်မှုတွင် စာရွက်အရွယ်အစားကို အတည်ပြုပါ။ Bluetooth သည် ပရင်တာတွင် သတ်မှတ်ထားသော အကျယ်ကို အသုံးပြုသည်။",
    "Android print / PDF" to "Android ပုံနှိပ် / PDF",
    "Android print" to "Android ပုံနှိပ်",
    "Save PDF" to "PDF သိမ်းရန်",
    "Save settings" to "ဆက်တင်များ သိမ်းရန်",
    "Printing…" to "ပုံနှိပ်နေသည်…",
    "Print" to "ပုံနှိပ်ရန်",
    "Contact details" to "ဆက်သွယ်ရန်အချက်အလက်",
    "Preferences" to "ဦးစားပေးဆက်တင်များ",
    "Currency" to "ငွေကြေးသင်္ကေတ",
    "Shop language" to "ဆိုင် ဘာသာစကား",
    "Tax rate" to "အခွန်နှုန်း",
    "Shop name" to "ဆိုင်အမည်",
    "Address" to "လိပ်စာ",
    "Phone" to "ဖုန်းနံပါတ်",
    "Logo URL" to "လိုဂို URL",
    "Language" to "ဘာသာစကား",
    "English" to "အင်္ဂလိပ်",
    "Burmese" to "မြန်မာ",
    "Myanmar" to "မြန်မာ",
    "Name" to "အမည်",
    "Description" to "ဖော်ပြချက်",
    "Price" to "ဈေးနှုန်း",
    "Category" to "အမျိုးအစား",
    "Available" to "အားနေသည်",
    "Unavailable" to "မရနိုင်ပါ",
    "Table number" to "စားပွဲနံပါတ်",
    "Seats" to "ထိုင်ခုံ",
    "Floor" to "အထပ်",
    "Status" to "အခြေအနေ",
    "Occupied" to "လူရှိသည်",
    "Reserved" to "ဘိုကင်ရှိသည်",
    "Out of service" to "ပြင်ဆင်နေသည်",
    "OutOfService" to "ပြင်ဆင်နေသည်",
    "Pending" to "စောင့်ဆိုင်းနေသည်",
    "InProgress" to "လုပ်ဆောင်နေသည်",
    "Ready" to "အဆင်သင့်",
    "Served" to "တည်ခင်းပြီး",
    "Completed" to "ပြီးစီးသည်",
    "Cancelled" to "ပယ်ဖျက်ထားသည်",
    "Confirmed" to "အတည်ပြုပြီး",
    "Active" to "လက်ရှိ",
    "Inactive" to "ရပ်နား",
    "Waiter" to "စားပွဲထိုး",
    "Waiter View" to "စားပွဲထိုး မြင်ကွင်း",
    "Admin" to "အက်ဒမင်",
    "Manager" to "မန်နေဂျာ",
    "Cashier" to "ငွေကိုင်",
    "Full name" to "အမည်အပြည့်အစုံ",
    "Role" to "ရာထူး",
    "Email" to "အီးမေးလ်",
    "Active order" to "လက်ရှိအမှာစာ",
    "Customer name" to "ဖောက်သည်အမည်",
    "Customer phone" to "ဖောက်သည်ဖုန်း",
    "Date and time (YYYY-MM-DDTHH:mm)" to "နေ့စွဲနှင့်အချိန်",
    "Guests" to "ဧည့်သည်အရေအတွက်",
    "Quantity" to "အရေအတွက်",
    "Unit" to "ယူနစ်",
    "Minimum quantity" to "အနည်းဆုံးအရေအတွက်",
    "Cost per unit" to "တစ်ယူနစ်ကုန်ကျစရိတ်",
    "Amount" to "ပမာဏ",
    "Expense date" to "စရိတ်နေ့စွဲ",
    "Notes" to "မှတ်ချက်",
    "Instructions" to "ညွှန်ကြားချက်",
    "Menu item" to "မီနူးပစ္စည်း",
    "Inventory item" to "ကုန်လက်ကျန်ပစ္စည်း",
    "Quantity per serving" to "တစ်ပွဲစာ အရေအတွက်",
    "Recipe quantities per serving" to "တစ်ပွဲစာ ကုန်ကြမ်းပမာဏ",
    "Stock is deducted when the order is completed, just as on desktop." to "Desktop ကဲ့သို့ အမှာစာပြီးစီးချိန်တွင် ကုန်လက်ကျန် အလိုအလျောက်နုတ်ပါမည်။",
    "Financials" to "ငွေကြေးအခြေအနေ",
    "Table Status" to "စားပွဲအခြေအနေ",
    "Overview" to "ခြုံငုံသုံးသပ်ချက်",
    "Sales summary" to "ရောင်းအားအနှစ်ချုပ်",
    "Top items" to "ရောင်းအားအကောင်းဆုံးများ",
    "Daily menu totals" to "ယနေ့ မီနူးရောင်းအား",
    "Waiter performance" to "စားပွဲထိုး စွမ်းဆောင်ရည်",
    "Today · completed orders" to "ယနေ့ · ပြီးစီးသောအမှာစာများ",
    "All-time best sellers" to "အချိန်တိုင်း ရောင်းအားအကောင်းဆုံးများ",
    "Restaurant profile" to "စားသောက်ဆိုင်အချက်အလက်",
    "Not provided" to "မထည့်ထားပါ",
    "Stock on hand" to "လက်ရှိလက်ကျန်",
    "Low stock" to "လက်ကျန်နည်း",
    "In stock" to "လက်ကျန်ရှိ",
    "Out of stock" to "လက်ကျန်မရှိ",
    "Restaurant team" to "စားသောက်ဆိုင်အဖွဲ့",
    "Checkout requested" to "ငွေရှင်းရန် တောင်းဆိုထားသည်",
    "CheckoutRequested" to "ငွေရှင်းရန် တောင်းဆိုထားသည်",
    "New items" to "ပစ္စည်းအသစ်များ",
    "Awaiting review" to "စစ်ဆေးရန်စောင့်နေသည်",
    "Checkout requests" to "ငွေရှင်းတောင်းဆိုချက်များ",
    "Menu items" to "မီနူးပစ္စည်းများ",
    "Needs restocking" to "ပြန်ဖြည့်ရန်လိုသည်",
    "Entries" to "စာရင်းများ",
    "Total spending" to "စုစုပေါင်းအသုံးစရိတ်",
    "Total cost" to "စုစုပေါင်းကျသင့်ငွေ",
    "Team members" to "အဖွဲ့ဝင်များ",
    "Reservations" to "ကြိုတင်ဘိုကင်များ",
    "Records" to "မှတ်တမ်းများ",
    "Revenue" to "ဝင်ငွေ",
    "Net profit" to "အသားတင်အမြတ်",
    "Dishes sold" to "ရောင်းပြီးသောပွဲများ",
    "Total portions" to "စုစုပေါင်းပွဲရေ",
    "Leave blank to keep the current PIN" to "လက်ရှိ PIN ကိုထားလိုပါက ကွက်လပ်ထားပါ",
    "One tap sends one copy to every selected kitchen printer." to "တစ်ချက်နှိပ်ရုံဖြင့် ရွေးထားသော မီးဖိုချောင်ပရင်တာတိုင်းသို့ တစ်စောင်စီ ပို့ပါမည်။",
    "Every table. Every order. All in one place." to "စားပွဲနှင့် အမှာစာအားလုံးကို တစ်နေရာတည်းတွင် စီမံပါ။",
    "Review requests and keep service moving." to "တောင်းဆိုချက်များကို စစ်ဆေးပြီး ဝန်ဆောင်မှုကို ဆက်လက်လုပ်ဆောင်ပါ။",
    "The dishes and drinks your guests love." to "ဧည့်သည်များနှစ်သက်သော အစားအစာနှင့် သောက်စရာများ။",
    "A well-organized menu starts here." to "စနစ်တကျ မီနူးကို ဤနေရာမှ စတင်ပါ။",
    "Keep your dining room running smoothly." to "စားသောက်ခန်းကို ချောမွေ့စွာ စီမံပါ။",
    "Organize your restaurant, space by space." to "စားသောက်ဆိုင်နေရာများကို စနစ်တကျ စီမံပါ။",
    "Make room for your next guests." to "လာမည့်ဧည့်သည်များအတွက် ကြိုတင်ပြင်ဆင်ပါ။",
    "Know what’s in stock before service starts." to "ဝန်ဆောင်မှုမစမီ ကုန်လက်ကျန်ကို သိရှိပါ။",
    "Keep everyday spending in view." to "နေ့စဉ်အသုံးစရိတ်ကို စောင့်ကြည့်ပါ။",
    "Your team, their roles and contact details." to "အဖွဲ့ဝင်များ၊ ရာထူးများနှင့် ဆက်သွယ်ရန်အချက်အလက်။",
    "Turn daily activity into a clearer picture." to "နေ့စဉ်လုပ်ငန်းကို ရှင်းလင်းသော အစီရင်ခံစာအဖြစ် ကြည့်ပါ။",
    "Make Versa feel like your restaurant." to "Versa ကို သင့်စားသောက်ဆိုင်နှင့် ကိုက်ညီအောင် ပြင်ဆင်ပါ။",
    "In service" to "ဝန်ဆောင်မှုပေးနေသည်",
    "Stock items" to "ကုန်လက်ကျန်ပစ္စည်းများ",
    "Active orders" to "လက်ရှိအမှာစာများ",
    "Reorder at" to "ပြန်မှာရမည့်အမှတ်",
    "Dining area" to "စားသောက်နေရာ",
    "Menu collection" to "မီနူးအစု",
    "Party size" to "ဧည့်သည်အရေအတွက်",
    "Seating" to "ထိုင်ခုံနေရာ",
    "Show fewer items" to "ပစ္စည်းအနည်းငယ်သာ ပြရန်",
    "Not scheduled" to "အချိန်မသတ်မှတ်ရသေး",
    "Reservation date & time" to "ဘိုကင်နေ့စွဲနှင့်အချိန်",
    "Expense date" to "စရိတ်နေ့စွဲ",
    "Choose a date" to "နေ့စွဲရွေးပါ",
    "Choose a date and time" to "နေ့စွဲနှင့်အချိန် ရွေးပါ",
    "Cannot reach the restaurant server. Check your internet connection and try again." to "စားသောက်ဆိုင်ဆာဗာကို ဆက်သွယ်၍မရပါ။ အင်တာနက်ချိတ်ဆက်မှုကို စစ်ဆေးပြီး ထပ်ကြိုးစားပါ။",
    "Please choose a staff account." to "ဝန်ထမ်းအကောင့်ကို ရွေးချယ်ပါ။",
    "This role does not have access to this app." to "ဤရာထူးဖြင့် အက်ပ်ကို အသုံးပြုခွင့်မရှိပါ။",
    "Please sign in again." to "ထပ်မံဝင်ရောက်ပါ။",
    "Request failed." to "တောင်းဆိုမှု မအောင်မြင်ပါ။",
    "Menu photo" to "မီနူးဓာတ်ပုံ",
    "Add a photo from the web or this device" to "ဝဘ် သို့မဟုတ် ဤစက်မှ ဓာတ်ပုံထည့်ပါ",
    "Search web" to "ဝဘ်တွင် ရှာရန်",
    "Upload" to "ဓာတ်ပုံတင်ရန်",
    "Remove photo" to "ဓာတ်ပုံဖယ်ရန်",
    "Add New Category" to "အမျိုးအစားအသစ် ထည့်ရန်",
    "The new category will be selected for this menu item." to "အမျိုးအစားအသစ်ကို ဤမီနူးပစ္စည်းအတွက် အလိုအလျောက် ရွေးပါမည်။",
    "Category name" to "အမျိုးအစားအမည်",
    "Adding…" to "ထည့်နေသည်…",
    "Image Web Search" to "ဝဘ်ပေါ်ရှိ ဓာတ်ပုံရှာဖွေမှု",
    "Tap an image to use it" to "အသုံးပြုရန် ဓာတ်ပုံကို နှိပ်ပါ",
    "Choose a JPEG, PNG or WebP image." to "JPEG၊ PNG သို့မဟုတ် WebP ဓာတ်ပုံကို ရွေးပါ။",
    "Choose an image smaller than 10 MB." to "10 MB ထက်ငယ်သော ဓာတ်ပုံကို ရွေးပါ။",
    "The image could not be uploaded." to "ဓာတ်ပုံတင်၍ မရပါ။",
    "The web image could not be imported." to "ဝဘ်ဓာတ်ပုံကို ထည့်သွင်း၍ မရပါ။",
    "The category could not be added." to "အမျိုးအစားကို ထည့်၍ မရပါ။",
)
