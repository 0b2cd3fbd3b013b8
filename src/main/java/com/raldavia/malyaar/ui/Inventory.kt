package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.ShopSection
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.ExpiryDates
import com.raldavia.malyaar.util.MoneyMath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Inventory: list with low-stock alerts, near-expiry alerts, a count card for
 * the selected item, and a form to add a new stocked item.
 */
@Composable
fun InventoryScreen(state: AppState) {
    // Without a selected shop the screen renders nothing.
    val shop = state.shop ?: return

    // Loaded once per composition entry. Every successful write calls reload(), because nothing
    // else refreshes this list.
    // The pieces below (count, item rows, save) write these through their MutableState holders.
    val items = remember { mutableStateOf(state.db.listInventory(shop.id)) }
    val inventory by items

    val messageState = remember { mutableStateOf<String?>(null) }
    val countFor = remember { mutableStateOf<InventoryItem?>(null) }
    var selectedItem by countFor
    val countTextState = remember { mutableStateOf("") }
    var countText by countTextState
    val countBusy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        InventoryHeader(state, inventory)

        // The screen scrolls as a whole; the list is at most a screen tall and scrolls within.
        LazyColumn(modifier = Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp)) {
            // Tapping a row opens the count card for it.
            items(inventory.size, key = InventoryItemsKey({ it.id }, inventory),
                contentType = InventoryItemsContentType(InventoryItemsNullContentType, inventory)) { i -> InventoryItemContent(i, inventory, state, messageState, countFor, countTextState) }
            // The placeholder row appears only when the list is empty, in place of the item cards.
            if (inventory.isEmpty()) {
                item {
                    Text("هنوز جنسی ثبت نشده.", style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        // The local copy lets the launched write keep targeting this item, even if selectedItem
        // changes before it runs.
        val sel = selectedItem
        if (sel != null) {
            Text("شمردن: ${sel.name}", style = MaterialTheme.typography.titleMedium)
            GroupCard {
                InventoryCountSection(sel, state, shop, countTextState, countBusy, messageState, countFor, items)
                Spacer(Modifier.height(8.dp))
                BigButton("بستن", { selectedItem = null; countText = "" })
            }
            Spacer(Modifier.height(8.dp))
        }

        InventoryAddCard(state, shop, messageState, items)
    }
}

/**
 * The first design of the inventory screen: a count button on every item card and a plain count
 * field. The root shows [InventoryScreen].
 */
@Composable
fun InventorySimpleScreen(state: AppState) {
    // Without a selected shop the screen renders nothing.
    val shop = state.shop ?: return
    val inventoryState = remember { mutableStateOf(state.db.listInventory(shop.id)) }
    var inventory by inventoryState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    var selectedItem by remember { mutableStateOf<InventoryItem?>(null) }
    var countText by remember { mutableStateOf("") }
    var countBusy by remember { mutableStateOf(false) }

    fun reload() {
        inventory = state.db.listInventory(shop.id)
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        InventoryHeader(state, inventory)

        LazyColumn(modifier = Modifier.weight(1f)) {
            items(inventory) { item ->
                GroupCard {
                    Text(item.name, style = MaterialTheme.typography.titleMedium)
                    Text("${DariNumbers.toFa(item.qty.toString())} ${item.unit}",
                        style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    BigButton("شمردن", {
                        selectedItem = item
                        // Pre-filling with the current quantity lets the user submit an unchanged
                        // count as a confirmation.
                        countText = item.qty.toString()
                        message = null
                    }, !state.readOnly)
                }
                Spacer(Modifier.height(8.dp))
            }
            if (inventory.isEmpty()) item {
                Text("هنوز جنسی ثبت نشده.", style = MaterialTheme.typography.bodyLarge)
            }
        }

        val sel = selectedItem
        if (sel != null) {
            Text("شمردن: ${sel.name}", style = MaterialTheme.typography.titleMedium)
            GroupCard {
                BigTextField(countText, { countText = MoneyMath.sanitizeDecimalInput(it, 8) }, "حالا چقدر هست؟", true)
                Spacer(Modifier.height(8.dp))
                BigButton("ثبت شمارش", {
                    val counted = MoneyMath.parseDecimal(countText)
                    if (counted == null) {
                        message = "مقدار درست نیست."
                    } else if (!countBusy) {
                        countBusy = true
                        state.scope.launch(Dispatchers.IO) {
                            try {
                                state.sync.recordInventoryCountOffline(shop.id, state.serverShopId, sel.id, counted, "شمارش")
                                reload()
                                selectedItem = null
                                countText = ""
                                message = null
                            } finally {
                                countBusy = false
                            }
                        }
                    }
                }, countText.isNotBlank() && !state.readOnly, countBusy)
                Spacer(Modifier.height(8.dp))
                BigButton("بستن", { selectedItem = null; countText = "" })
            }
            Spacer(Modifier.height(8.dp))
        }

        InventoryAddCard(state, shop, messageState, inventoryState)
    }
}

/** Title, the read-only and second-hand notes, and the low-stock and near-expiry cards. */
@Composable
private fun InventoryHeader(state: AppState, inventory: List<InventoryItem>) {
        TopBar("انبار", { state.back() })
        ReadOnlyNote(state)
        // Second-hand shops price each item separately.
        if (state.shopType.extraSections.contains(ShopSection.SECOND_HAND)) {
            Text("قیمت هر جنس دست‌دوم را جدا بنویس.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(8.dp))

        // Low-stock alert: anything at/below its limit gets called out at the top.
        val low = inventory.filter { it.lowLimit != null && it.qty <= it.lowLimit }
        if (low.isNotEmpty()) {
            GroupCard(containerColor = MaterialTheme.colorScheme.errorContainer) {
                Text("کم است:", style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onErrorContainer)
                low.forEach { item ->
                    Text("${item.name} — فقط ${DariNumbers.toFa(item.qty.toString())} ${item.unit} مانده",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Near-expiry alert; shown in the error colours once anything has
        // already expired.
        val nearExpiry = ExpiryDates.nearExpiry(inventory)
        if (nearExpiry.isNotEmpty()) {
            // A negative day count means the date has already passed, so the whole card switches
            // to the error colours.
            val anyExpired = nearExpiry.any { it.second < 0 }
            GroupCard(containerColor = if (anyExpired)
                MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.secondaryContainer) {
                Text("نزدیک انقضا (۷ روز یا کمتر):",
                    style = MaterialTheme.typography.titleMedium,
                    color = if (anyExpired) MaterialTheme.colorScheme.onErrorContainer
                    else MaterialTheme.colorScheme.onSecondaryContainer)
                nearExpiry.forEach { (item, days) ->
                    Text("${item.name} — ${ExpiryDates.daysLabel(days)}",
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (anyExpired) MaterialTheme.colorScheme.onErrorContainer
                        else MaterialTheme.colorScheme.onSecondaryContainer)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
}

/** The form that starts tracking a new item; the item list is read again once it is saved. */
@Composable
private fun InventoryAddCard(state: AppState, shop: Shop, messageState: MutableState<String?>, items: MutableState<List<InventoryItem>>) {
    var message by messageState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val qtyTextState = remember { mutableStateOf("") }
    var qtyText by qtyTextState
    // Falls back to a fixed unit when the shop type defines no units.
    val unitState = remember { mutableStateOf(state.shopType.units.firstOrNull() ?: "دانه") }
    var unit by unitState
    val lowTextState = remember { mutableStateOf("") }
    var lowText by lowTextState
    val expiryState = remember { mutableStateOf("") }
    var expiry by expiryState
    // Optional selling price; digits only.
    val sellPriceTextState = remember { mutableStateOf("") }
    var sellPriceText by sellPriceTextState
    val addBusyState = remember { mutableStateOf(false) }
    var addBusy by addBusyState

        Text("جنس تازه دنبال کن", style = MaterialTheme.typography.titleMedium)
        GroupCard {
            BigTextField(name, { name = it }, "نام جنس")
            Spacer(Modifier.height(8.dp))
            Text("واحد", style = MaterialTheme.typography.labelLarge)
            UnitChips(state.shopType.units, unit, { unit = it })
            Spacer(Modifier.height(8.dp))
            BigTextField(qtyText, { qtyText = MoneyMath.sanitizeDecimalInput(it, 8) }, "چقدر داری؟", true)
            Spacer(Modifier.height(8.dp))
            BigTextField(lowText, { lowText = MoneyMath.sanitizeDecimalInput(it, 8) }, "حد کم‌بود (اختیاری)", true)
            Spacer(Modifier.height(8.dp))
            // Expiry date only for shop types that track it.
            if (state.shopType.extraSections.contains(ShopSection.EXPIRY_ALERT)) {
                BigTextField(expiry, { expiry = it }, "تاریخ انقضا (اختیاری — مثلاً ۱۴۰۴-۱۰-۱۵)")
                Spacer(Modifier.height(8.dp))
            }
            // Only digits are kept, capped at nine, so toLongOrNull always fits in a Long (at most
            // 999,999,999). A blank field becomes null.
            BigTextField(sellPriceText, { sellPriceText = it.filter { c -> c.isDigit() }.take(9) },
                "قیمت فروش (اختیاری)", true)
            Spacer(Modifier.height(8.dp))
            if (message != null) {
                Text(message!!, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            // Only the name is required. Quantity, limit, expiry and price are all optional.
            val canAdd = name.isNotBlank() && !state.readOnly
            BigButton("اضافه کن", {
                val d = MoneyMath.parseDecimal(qtyText)
                if (qtyText.isNotBlank() && d == null) {
                    message = "مقدار درست نیست."
                    return@BigButton
                }
                // A blank limit is stored as null, and that item never shows in the low-stock
                // card.
                if (lowText.isNotBlank() && MoneyMath.parseDecimal(lowText) == null) {
                    message = "حد کم‌بود درست نیست."
                    return@BigButton
                }
                // A blank quantity is allowed and stored as 0.0. A non-blank one that fails to
                // parse was already rejected above.
                val sanitizedQty = d ?: 0.0
                // The expiry date must parse, or the near-expiry alert never sees it.
                if (expiry.isNotBlank() && ExpiryDates.daysUntilExpiry(expiry) == null) {
                    message = "تاریخ انقضا را این‌طور بنویس: ۱۴۰۴-۱۰-۱۵ (سال-ماه-روز)."
                } else if (!addBusy) {
                    addBusy = true
                    state.scope.launch(Dispatchers.IO) {
                        saveInventoryItem(state, shop, sanitizedQty, nameState, unitState, lowTextState, expiryState,
                            sellPriceTextState, addBusyState, qtyTextState, messageState, items)
                    }
                }
            }, canAdd, addBusy)
        }
}

/** Opens the count form for an item; disallowed when the subscription is read-only. */
private class InventoryCountAction(
    private val state: AppState,
    private val item: InventoryItem,
    private val message: MutableState<String?>,
    private val countFor: MutableState<InventoryItem?>,
    private val countText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (state.readOnly) {
            message.value = "اشتراکت تمام شده — برای شمارش تازه اول تمدید کن."
        } else {
            countFor.value = item
            // Prefill with the recorded quantity, so submitting unchanged records the same amount.
            countText.value = item.qty.toString()
        }
    }
}

private fun inventoryItemClick(
    state: AppState,
    item: InventoryItem,
    message: MutableState<String?>,
    countFor: MutableState<InventoryItem?>,
    countText: MutableState<String>,
) = InventoryCountAction(state, item, message, countFor, countText)()

/*
 * Adapts a per-item key function into a lookup by index into the given list.
 */
class InventoryItemsKey(
    val key: (item: InventoryItem) -> Any,
    val items: List<InventoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Maps a list index to the nullable content type computed for that list item.
 */
class InventoryItemsContentType(
    val contentType: (item: InventoryItem) -> Any?,
    val items: List<InventoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * A content type function that returns null for every item.
 */
object InventoryItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Draws one inventory row as a section card. The title shows the name, the quantity in Dari digits
 * and the unit. The subtitle joins whichever of low limit, expiry and sell price are set, and
 * becomes null when none are.
 */
@Composable
fun LazyItemScope.InventoryItemContent(
    i: Int,
    items: List<InventoryItem>,
    state: AppState,
    message: MutableState<String?>,
    countFor: MutableState<InventoryItem?>,
    countText: MutableState<String>,
) {
    val it = items[i]
    val title = "${it.name} — ${DariNumbers.toFa("${it.qty}")} ${it.unit}"
    val sub = buildString {
        if (it.lowLimit != null) append("حد کمبود: ${DariNumbers.toFa("${it.lowLimit}")} ${it.unit}  ")
        if (it.expiry != null) append("انقضا: ${it.expiry}")
        // Default selling price, when set.
        if (it.sellPrice != null) append("  فروش: ${DariNumbers.money(it.sellPrice)}")
    }.takeIf { s -> s.isNotEmpty() }
    // The click handler is remembered per state and item, so it is rebuilt only when one of them
    // changes.
    val onClick = remember(state, it) { { inventoryItemClick(state, it, message, countFor, countText) } }

    SectionCard(
        title = title,
        subtitle = sub,
        onClick = onClick
    )
}

/** The count field and its submit for one item; the write goes through the sync store. */
@Composable
private fun ColumnScope.InventoryCountSection(
    item: InventoryItem,
    state: AppState,
    shop: Shop,
    countText: MutableState<String>,
    countBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    countFor: MutableState<InventoryItem?>,
    items: MutableState<List<InventoryItem>>,
) {
                                BigTextField(
                                    value = countText.value,
                                    onValueChange = { countText.value = MoneyMath.sanitizeDecimalInput(it, 8) },
                                    label = "چقدر شمردی؟ (${item.unit})",
                                    numeric = true,
                                )

                                Spacer(Modifier.height(8.dp))
                                val canCount = !state.readOnly
                                // Keyed on item, state and shop. The lambda reads countText.value
                                // when tapped, so it always submits the latest typed text.
                                val onSubmit: () -> Unit = remember(item, state, shop) {
                                    {
                                        val newQty = MoneyMath.parseDecimal(countText.value)
                                        when {
                                            // Unparseable or negative input is rejected. Zero is
                                            // accepted as a valid count.
                                            newQty == null || newQty < 0 ->
                                                message.value = "مقدار درست نیست."
                                            // Ignores taps while a previous write is still
                                            // running, so one count is not recorded twice.
                                            countBusy.value -> {}
                                            else -> {
                                                countBusy.value = true
                                                // Taken before the write, because the reload
                                                // afterwards replaces the item list.
                                                val oldQty = item.qty
                                                state.scope.launch(Dispatchers.IO) {
                                                    state.sync.recordInventoryCountOffline(
                                                        shop.id,
                                                        state.serverShopId,
                                                        item.id,
                                                        newQty,
                                                        "شمارش",
                                                    )
                                                    // Compose state is updated back on Main after the IO
                                                    // write.
                                                    withContext(Dispatchers.Main) {
                                                        countBusy.value = false
                                                        // Only a decrease is reported as a shortfall. For
                                                        // example, recorded 10 and counted 7 reports 3
                                                        // short. An equal or higher count just says it was
                                                        // recorded.
                                                        message.value =
                                                            if (newQty < oldQty)
                                                                "${item.name} را ${DariNumbers.toFa(MoneyMath.formatQty(oldQty))} نوشته بودی، تو ${DariNumbers.toFa(
                                                                    MoneyMath.formatQty(newQty)
                                                                )} شمردی — ${DariNumbers.toFa(MoneyMath.formatQty(oldQty - newQty))} ${item.unit} کم است. کمبود ثبت شد."
                                                            else "ثبت شد."
                                                        // Closes the form, then reloads so the list shows
                                                        // the counted quantity.
                                                        countFor.value = null
                                                        reload(state, shop, items)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Disabled while the subscription is read-only.
                                BigButton("ثبت شمارش", onSubmit, enabled = canCount, busy = countBusy.value)
}

/*
 * Records a new inventory item through the offline sync store, then resets the add-item form on
 * the main dispatcher and reloads the shop's item list.
 */
internal suspend fun saveInventoryItem(
    state: AppState,
    shop: Shop,
    qty: Double,
    name: MutableState<String>,
    unit: MutableState<String>,
    lowText: MutableState<String>,
    expiry: MutableState<String>,
    sellPriceText: MutableState<String>,
    addBusy: MutableState<Boolean>,
    qtyText: MutableState<String>,
    message: MutableState<String?>,
    items: MutableState<List<InventoryItem>>,
) {
    // The name is trimmed, an empty expiry is sent as null, and the low limit and sell price use
    // different parsers.
    state.sync.recordInventoryOffline(
        shop.id, state.serverShopId, name.value.trim(), unit.value, qty,
        MoneyMath.parseDecimal(lowText.value),
        expiry.value.takeIf { it.isNotEmpty() },
        DariNumbers.parseAmount(sellPriceText.value),
    )
    withContext(Dispatchers.Main) {
        // finish add UI
        addBusy.value = false
        // The unit field is not cleared, so the next item keeps it.
        name.value = ""
        qtyText.value = ""
        lowText.value = ""
        expiry.value = ""
        sellPriceText.value = ""
        message.value = Strings.SAVED_DONE
        // The list is read again from state.db only after refresh runs.
        state.bump(); items.value = state.db.listInventory(shop.id)
    }
}

/**
 * Finishes the add form on Main once the item is recorded: a block for withContext, the same
 * steps saveInventoryItem takes inline.
 */
private class AddInventoryDone(
    private val addBusy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val qtyText: MutableState<String>,
    private val lowText: MutableState<String>,
    private val expiry: MutableState<String>,
    private val sellPriceText: MutableState<String>,
    private val message: MutableState<String?>,
    private val state: AppState,
    private val shop: Shop,
    private val items: MutableState<List<InventoryItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clears busy first so the form is usable again once the item is added.
        addBusy.value = false
                            // Empties every field so the next item starts from a blank form.
                            name.value = ""; qtyText.value = ""; lowText.value = ""; expiry.value = ""; sellPriceText.value = ""
                            message.value = "به انبار اضافه شد."
                            // Reloads so the new item appears in the list.
                            reload(state, shop, items)
    }
}

/** Reads the shop's items again after a write. */
private fun reload(state: AppState, shop: Shop, items: MutableState<List<InventoryItem>>) {
    items.value = state.db.listInventory(shop.id)
}

// ── Expiry alert: inventory close to its expiry date ────────────────────────

@Composable
public fun ExpiryAlertScreen(state: AppState) {
    // Not remembered: the inventory is read again on every recomposition, so removals appear once
    // the screen recomposes.
    val shop = state.shop ?: return
    // Read here so that state.bump() after a write-off recomposes this screen.
    state.dataVersion
    val items = ExpiryDates.nearExpiry(state.db.listInventory(shop.id))

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar("هشدار خرابی / انقضا", onBack = { state.back() })
        Text(
            "۷ روز یا کمتر تا انقضا.",
            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(items.size, key = { items[it].first.id }) { i ->
                // Each pair holds an item and its day count. Zero or fewer days shows the item as
                // expired, with the red colors below.
                val (item, days) = items[i]
                val dateStr = item.expiry.orEmpty()
                val status = when {
                    days <= 0 -> "منقضی شد: $dateStr"
                    else -> "$days روز تا انقضا ($dateStr)"
                }
                // Items with days left share the error colors. Only expired items differ.
                val (containerColor, textColor) = when {
                    days <= 0 -> Pair(LossRed.copy(alpha = 0.15f), LossRed)
                    else -> Pair(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
                }
                Card(
                    // Tapping a row opens the inventory, where the item can be counted.
                    modifier = Modifier.padding(vertical = 4.dp).clickable { state.navigate(Screen.Inventory) },
                    shape = MalyaarCardShape,
                    colors = CardDefaults.cardColors(containerColor = containerColor),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.name, style = MaterialTheme.typography.titleMedium,
                                color = textColor)
                            Text("باقی: ${MoneyMath.formatQty(item.qty)} ${item.unit}  •  $status",
                                color = textColor,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The button is hidden in read-only mode. It removes the item with its whole
                        // remaining quantity, writes an audit row with the name and quantity, and
                        // then calls bump.
                        if (!state.readOnly) {
                            TextButton(
                                onClick = {
                                    state.sync.recordInventoryDeleteOffline(shop.id, state.serverShopId, item.id)
                                    state.db.audit(state.shop!!.id, "inventory_lost", "removed",
                                        "${item.name} ${MoneyMath.formatQty(item.qty)} ${item.unit}")
                                    state.bump()
                                }
                            ) { Text("ضایع شد", color = textColor, style = MaterialTheme.typography.bodyMedium) }
                        }
                    }
                }
            }
            if (items.isEmpty()) item {
                Text("هیچ جنسی نزدیک به انقضا نیست.", Modifier.padding(8.dp), color = ProfitGreen, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Draws one expiry row; each pair holds an item and its day count.
 */
private class ExpiryItemContent(
    private val items: List<Pair<InventoryItem, Int>>,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (item, days) = items[index]
        // Zero days is not expired; only negative counts take the error colours.
        val expired = days < 0
        val cardColors = CardDefaults.cardColors(
            containerColor = if (expired) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer
        )
        // Text colour follows the same expired flag as the container, keeping matching on-colours.
        val textColor = if (expired) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer
        // Tapping any row opens the inventory screen, not the tapped item.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clickable { state.navigate(Screen.Inventory) },
            shape = MalyaarCardShape,
            colors = cardColors,
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(item.name, color = textColor, style = MaterialTheme.typography.titleMedium)
                // A null expiry prints as empty text before the days label.
                Text(
                    "انقضا: ${item.expiry.orEmpty()} — ${ExpiryDates.daysLabel(days)}",
                    color = textColor, style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
