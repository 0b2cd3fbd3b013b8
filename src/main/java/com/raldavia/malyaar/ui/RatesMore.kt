/*
 * Two Compose screens are defined here: one lists stored currency rates and can refresh them from
 * the API, and the other holds a profit calculator, a zakat request and a document list. Each
 * screen keeps its UI data in remembered MutableState holders. Slow work runs in state.scope on
 * Dispatchers.IO, and the code switches to Dispatchers.Main before writing any of those holders.
 * Both the rate refresh and document recording write to state.db first and then reread the list
 * from it, so what is shown always comes from the database.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.Rate
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RatesScreen(state: AppState) {
    // The rate list is read from the database only on first composition because of remember, and
    // it changes afterwards only when refresh assigns rates.value.
    val rates = remember { mutableStateOf(state.db.listRates()) }
    // One message slot holds the offline warning, the success text and any failure text from
    // refresh; the newest one replaces the old.
    val message = remember { mutableStateOf<String?>(null) }
    // This flag stops a second refresh while one is running and also drives the button's busy
    // look.
    val busy = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TopBar("نرخ‌ها", onBack = { state.back() })

        // Extra notes for specific shop types
        if (state.shopType.id == 35) {
            Text(
                "نرخ طلا از خانه ثبت می‌شود؛ فروش با گرام است.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (state.shopType.id == 39) {
            Text(
                "خرید و فروش از «دفتر ارزی» در خانه ثبت می‌شود.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(8.dp))

        // With no rates, only the empty note appears, because the forEach below draws nothing.
        if (rates.value.isEmpty()) EmptyNote("هنوز نرخی نیست.")
        rates.value.forEach { rate ->
            SectionCard(
                rate.currency,
                "خرید ${DariNumbers.toFa(rate.buy.toString())} — فروش ${DariNumbers.toFa(rate.sell.toString())}\n${rate.note}",
            )
        }

        Spacer(Modifier.height(16.dp))
        // The screen's own state holders are handed to refresh so its coroutine can update this
        // screen when it finishes.
        BigButton("تازه کن", { refresh(state, message, busy, rates) }, busy = busy.value)
        Spacer(Modifier.height(8.dp))
        Text(
            "اینجا فقط نرخ دیده می‌شود.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The connectivity check runs before busy is set, so an offline tap only shows a message.
 * Otherwise busy is set before the coroutine launches, so any further tap returns early until a
 * result arrives.
 */
private fun refresh(
    state: AppState,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    rates: MutableState<List<Rate>>,
) {
    // This check comes before the busy check, so the offline message shows even while an earlier
    // refresh is still running.
    if (!state.sync.isOnline()) {
        message.value = "انترنت نیست — این قیمت قدیمی است، با تاریخش."
        return
    }
    if (busy.value) return
    busy.value = true
    state.scope.launch(Dispatchers.IO) {
        val result = state.api.getRates()
        when (result) {
            is ApiResult.Ok -> {
                // Each fetched rate is saved one by one, and the screen later shows the database's
                // list rather than the API result itself.
                result.value.forEach { state.db.saveRate(it) }
                withContext(Dispatchers.Main) {
                    busy.value = false
                    rates.value = state.db.listRates()
                    message.value = "نرخ تازه شد."
                }
            }
            is ApiResult.Fail -> withContext(Dispatchers.Main) {
                // Busy is cleared on failure as well, so the button works again; the shown rates
                // stay as they were.
                busy.value = false
                message.value = result.messageFa
            }
        }
    }
}

@Composable
fun MoreScreen(state: AppState) {
    // With no shop, nothing is drawn, and this return comes before any remember call in the
    // screen.
    val shop = state.shop ?: return
    val docTitle = remember { mutableStateOf("") }
    val docs = remember { mutableStateOf(state.db.listDocuments(shop.id)) }

    val buyPrice = remember { mutableStateOf("") }
    val sellPrice = remember { mutableStateOf("") }
    val zakatText = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val zakatBusy = remember { mutableStateOf(false) }
    val docBusy = remember { mutableStateOf(false) }

    // Both values are parsed again on every recomposition from digit-only text, and the result
    // line appears only when both are non-null.
    val b = DariNumbers.parseAmount(buyPrice.value)
    val s = DariNumbers.parseAmount(sellPrice.value)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TopBar("بیشتر", onBack = { state.back() })
        ReadOnlyNote(state)

        Text("ماشین حساب سود", style = MaterialTheme.typography.titleLarge)
        // Prices keep digits only, at most nine
        BigTextField(buyPrice.value, { buyPrice.value = it.filter { c -> c.isDigit() }.take(9) }, "قیمت خرید (افغانی)", numeric = true)
        Spacer(Modifier.height(8.dp))
        BigTextField(sellPrice.value, { sellPrice.value = it.filter { c -> c.isDigit() }.take(9) }, "قیمت فروش (افغانی)", numeric = true)
        // Requiring b > 0 keeps the margin from dividing by zero. For example, buy 200 and sell
        // 250 give a profit of 50 and a margin of 25.0; sell 150 gives -50 and -25.0 and shows the
        // loss line.
        if (b != null && s != null && b > 0) {
            val profit = s - b
            // Multiplying by 100.0 makes the margin floating point, so "%.1f" can keep one
            // decimal.
            val margin = (profit * 100.0) / b
            Text(
                "سود هر جنس: ${DariNumbers.money(profit)} افغانی — حاشیه ${DariNumbers.toFa("%.1f".format(margin))}٪",
                style = MaterialTheme.typography.bodyLarge,
            )
            if (profit < 0) Text("ضرر می‌کنی.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(16.dp))
        Text("زکات (پریمیوم)", style = MaterialTheme.typography.titleLarge)
        Text(
            "۲٫۵٪ از نقد + جنس + طلب − بده. نصاب با خودت است.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        zakatText.value?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        BigOutlineButton("زکاتم را حساب کن", {
            if (zakatBusy.value) return@BigOutlineButton
            zakatBusy.value = true
            state.scope.launch(Dispatchers.IO) {
                val serverId = shop.serverId
                // No request is made when the shop has no serverId or the device is offline; a
                // null result then picks the offline message below.
                val result = if (serverId != null && state.sync.isOnline()) state.api.getZakat(serverId) else null
                withContext(Dispatchers.Main) {
                    zakatBusy.value = false
                    zakatText.value = when {
                        result == null -> "زکات وقتی انترنت آمد از سرور حساب می‌شود."
                        result is ApiResult.Ok -> result.value.toString()
                        else -> {
                            // Any result other than null or Ok is cast to Fail. An HTTP 403 shows
                            // the premium price text in place of the server's messageFa.
                            val code = (result as ApiResult.Fail).httpCode
                            if (code == 403) "زکات در پریمیوم است (۲۵۰ افغانی در ماه)." else result.messageFa
                        }
                    }
                }
            }
        }, busy = zakatBusy.value)

        Spacer(Modifier.height(16.dp))
        Text("اسناد", style = MaterialTheme.typography.titleLarge)
        // Each row is (id, title, createdAt): the title and the date it was recorded are shown.
        docs.value.forEach { (_, title, createdAt) ->
            Text("$title — $createdAt", style = MaterialTheme.typography.bodyLarge)
        }
        if (docs.value.isEmpty()) EmptyNote("هنوز سندی نیست.")
        BigTextField(docTitle.value, { docTitle.value = it }, "عنوان سند")
        Spacer(Modifier.height(8.dp))
        message.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
        // Enabled only for a non-blank title in a screen that is not read-only, so blank titles
        // never reach recordDocumentOffline.
        BigButton(
            "سند را ثبت کن",
            {
                if (docBusy.value) return@BigButton
                docBusy.value = true
                state.scope.launch(Dispatchers.IO) {
                    // The title is read and trimmed inside the IO coroutine, and it is recorded
                    // with both the local shop id and state.serverShopId.
                    state.sync.recordDocumentOffline(shop.id, state.serverShopId, docTitle.value.trim())
                    withContext(Dispatchers.Main) {
                        docBusy.value = false
                        // Clearing the title makes it blank again, which disables the button until
                        // a new title is typed.
                        docTitle.value = ""
                        message.value = "سند ثبت شد."
                        docs.value = state.db.listDocuments(shop.id)
                    }
                }
            },
            enabled = docTitle.value.isNotBlank() && !state.readOnly,
            busy = docBusy.value,
        )
    }
}
