/*
 * Shows a shop's sales report for a 7 or 30 day window, with a daily sales chart, animated totals,
 * a comparison with the previous window, the best shelf and the largest debtor. load computes the
 * report from the local database into remembered state, then, when the shop has a server id and
 * sync reports online, flushes the outbox and fetches the server's report on IO to overwrite it.
 * The layout reads only that state, so every recomposition shows whichever report arrived last. A
 * 403 from the server leaves a lasting note under the range picker.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.ReportData
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReportsScreen(state: AppState) {
    // the report is built from the local ledger first; when the shop is
    // known to the server and online, the server's report replaces it.
    val shop = state.shop ?: return

    // The range key is kept as "7d" or "30d"; load treats anything other than "7d" as 30 days, and
    // the picker maps index 0 and 1 to these two strings.
    var range by remember { mutableStateOf("7d") }
    var report by remember { mutableStateOf<ReportData?>(null) }
    // Set only by a 403 reply and never cleared here, so once shown the note stays for the life of
    // this composition.
    var serverNotePro by remember { mutableStateOf<String?>(null) }
    // Per-day sales pairs for the chart, refreshed from the local database only; the server reply
    // does not change them.
    var daily by remember { mutableStateOf<List<Pair<String, Long>>>(emptyList()) }

    fun load() {
        val days = if (range == "7d") 7 else 30
        val (sales, profitKnown, expenses) = state.db.rangeTotals(shop.id, days)
        daily = state.db.dailySales(shop.id, days)
        // the prior window: twice the length, minus the current one
        val (prevSales, _, _) = state.db.rangeTotals(shop.id, days * 2)
        // Sales in the window just before the current one: with 14-day sales of 5000 and 7-day
        // sales of 3000, the previous week sold 2000.
        val previousWindowSales = prevSales - sales
        val (salesCount, byShelf) = state.db.rangeSalesCountAndByShelf(shop.id, days)
        // On a tie in shelf totals, maxByOrNull keeps the first entry found; an empty map gives a
        // null id, so no shelf name is shown and bestShelfTotal falls back to 0.
        val bestShelfId = byShelf.maxByOrNull { it.value }?.key
        val bestShelfName = bestShelfId?.let { id ->
            state.db.listShelves(shop.id).firstOrNull { it.id == id }?.name
        }
        // Each customer's balance is queried separately, so cost grows with the customer count;
        // the takeIf drops the top entry when no one owes a positive balance.
        val topDebtor = state.db.listCustomers(shop.id)
            .map { it to state.db.customerBalance(shop.id, it.id) }
            .maxByOrNull { it.second }
            ?.takeIf { it.second > 0 }
        // The local report leaves the given and received nasya figures at zero, so those lines
        // appear only once a server report has replaced it.
        report = ReportData(
            range = range,
            sales = sales,
            expenses = expenses,
            salesCount = salesCount,
            profitKnown = profitKnown,
            nasyaGiven = 0,
            nasyaReceived = 0,
            prevSales = previousWindowSales,
            bestShelf = bestShelfName,
            bestShelfTotal = byShelf[bestShelfId] ?: 0,
            topDebtorName = topDebtor?.first?.name,
            topDebtorNumber = topDebtor?.first?.number,
            topDebtorBalance = topDebtor?.second ?: 0
        )
        val sid = state.serverShopId
        if (sid != null && state.sync.isOnline()) {
            // The range is captured before launching, so the reply can be compared with whatever
            // range is selected when it returns.
            val asked = range
            state.scope.launch(Dispatchers.IO) {
                // The request runs on IO, and each result is written back to report on Main.
                // The outbox is flushed first, so the server's copy holds what was just recorded.
                state.sync.syncAll()
                when (val served = state.api.getReports(sid, asked)) {
                    // An answer for a range no longer selected is dropped.
                    is ApiResult.Ok -> withContext(Dispatchers.Main) { if (range == asked) report = served.value }
                    is ApiResult.Fail -> withContext(Dispatchers.Main) {
                        // Only a 403 is surfaced to the user; any other failure leaves the local
                        // report in place with no message.
                        if (served.httpCode == 403)
                            serverNotePro =
                                "این گزارش در پریمیوم است — ساده فقط ۷ و ۳۰ روز می‌دهد."
                    }
                }
            }
        }
    }

    // Keyed on range, so load runs on first composition and again whenever the range changes.
    LaunchedEffect(range) {
        load()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        TopBar("گزارش", { state.back() })
        // onSelect sets the range and calls load directly, so a new selection rebuilds the report
        // right away, before the effect keyed on range also runs.
        GoldSegmentedControl(
            options = listOf("۷ روز", "۳۰ روز"),
            selected = if (range == "7d") 0 else 1,
            onSelect = {
                range = if (it == 0) "7d" else "30d"
                load()
            }
        )
        if (serverNotePro != null)
            Text(
                serverNotePro!!, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        Spacer(Modifier.height(16.dp))

        // Copied to a local val so the null check smart-casts and the whole block reads one
        // report, even if a server reply replaces the state mid-frame.
        val r = report
        if (r != null) {
            // Both zero sales and a zero sale count are required; a window with sales records that
            // total zero still shows the full report.
            if (r.sales == 0L && r.salesCount == 0) {
                Text("هنوز فروشی نیست.", style = MaterialTheme.typography.bodyLarge)
            } else {
                // the chart and the summary figures count up together;
                // changing the range restarts the animation.
                val salesProgress by rememberCountUpProgress(
                    key = Triple("sales", range, r.sales), durationMillis = 1400
                )
                // expenses and profit follow with a short delay
                val expensesProgress by rememberCountUpProgress(
                    key = Triple("exp", range, r.expenses), durationMillis = 1200, delayMillis = 150
                )
                // Profit starts 300 ms after sales, and expenses 150 ms after, so the three
                // figures settle one after another.
                val profitProgress by rememberCountUpProgress(
                    key = Triple("profit", range, r.profitKnown),
                    durationMillis = 1200, delayMillis = 300
                )
                // The chart reuses the sales progress, so the bars grow in step with the sales
                // figure above them.
                RevenueBarChart(
                    days = daily,
                    progress = salesProgress,
                    title = "فروش روزانه — ${if (range != "7d") "۳۰ روز" else "۷ روز"}"
                )

                GroupCard {
                    CountUpMoneyText(r.sales, salesProgress, MaterialTheme.typography.headlineMedium, prefix = "فروش: ")
                    CountUpMoneyText(r.expenses, expensesProgress, MaterialTheme.typography.bodyLarge, prefix = "مصرف: ")
                    CountUpMoneyText(r.profitKnown, profitProgress, MaterialTheme.typography.bodyLarge, prefix = "سود حدوداً: ")
                    GroupDivider()
                    // A negative difference is negated before formatting and the wording switches
                    // to "less", so the amount is always printed as positive: 2000 now against
                    // 3000 before prints 1000 less.
                    val deltaSales = r.sales - r.prevSales
                    Text(
                        if (deltaSales >= 0) "${DariNumbers.money(deltaSales)} افغانی بیشتر از دورهٔ پیش"
                        else "${DariNumbers.money(-deltaSales)} افغانی کمتر از دورهٔ پیش",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    if (r.bestShelf != null)
                        Text(
                            "بهترین قفسه: ${r.bestShelf} — ${DariNumbers.money(r.bestShelfTotal)} افغانی",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    // The debtor's number is converted to a string and then to Persian digits
                    // before it is placed in the sentence.
                    if (r.topDebtorName != null)
                        Text(
                            "بیشترین بدهکار: ${r.topDebtorName}، نفر ${
                                DariNumbers.toFa(r.topDebtorNumber.toString())
                            }ام — ${DariNumbers.money(r.topDebtorBalance)} افغانی",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    GroupDivider()
                    // the nasya block: only the figures that are nonzero are shown
                    if (r.nasyaGiven > 0 ||
                        r.nasyaReceived > 0 ||
                        r.nasyaForgiven > 0
                    ) {
                        if (r.nasyaGiven > 0)
                            Text(
                                "نسیه داده‌شده: ${DariNumbers.money(r.nasyaGiven)} افغانی",
                                style = MaterialTheme.typography.bodyLarge
                            )
                        if (r.nasyaReceived > 0)
                            Text(
                                "نسیه گرفته‌شده: ${DariNumbers.money(r.nasyaReceived)} افغانی",
                                style = MaterialTheme.typography.bodyLarge
                            )
                        if (r.nasyaForgiven > 0)
                            Text(
                                "بخشیده‌شده: ${DariNumbers.money(r.nasyaForgiven)} " +
                                    "افغانی — از بدهی کم شده.",
                                style = MaterialTheme.typography.bodyLarge
                            )
                        GroupDivider()
                    }
                    Text(
                        "نقد و نسیه جدا است؛ سود نسیه هنوز پول نشده.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The spoken sentence is built from the report as it stood at this composition and
            // uses only sales, expenses and profit.
            BigOutlineButton("با صدا بگو", {
                state.brain.speak(
                    "در ${if (range == "7d") "۷ روز" else "۳۰ روز"} گذشته " +
                        "${DariNumbers.money(r.sales)} افغانی فروختی، " +
                        "${DariNumbers.money(r.expenses)} مصرف کردی. " +
                        "سودت حدوداً ${DariNumbers.money(r.profitKnown)} است."
                )
            })
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "گزارش ۳ ماه تا ۱ ساله + خروجی — پریمیوم ۲۵۰ افغانی/ماه.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Navigation is the only action here; the subscription screen handles payment.
        BigOutlineButton("اشتراک و پرداخت", { state.navigate(Screen.Subscription) })
    }
}
