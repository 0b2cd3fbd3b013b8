package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.data.ShopSection
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.ExpiryDates
import com.raldavia.malyaar.util.MoneyMath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    var inventory by remember { mutableStateOf(state.db.listInventory(shop.id)) }

    var name by remember { mutableStateOf("") }
    var qtyText by remember { mutableStateOf("") }
    // Falls back to a fixed unit when the shop type defines no units.
    var unit by remember { mutableStateOf(state.shopType.units.firstOrNull() ?: "دانه") }
    var lowText by remember { mutableStateOf("") }
    var expiry by remember { mutableStateOf("") }
    // Optional selling price; digits only.
    var sellPriceText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var selectedItem by remember { mutableStateOf<InventoryItem?>(null) }
    var countText by remember { mutableStateOf("") }
    var countBusy by remember { mutableStateOf(false) }
    var addBusy by remember { mutableStateOf(false) }

    fun reload() {
        inventory = state.db.listInventory(shop.id)
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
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
        val low = inventory.filter { it.lowLimit != null && it.qty <= it.lowLimit!! }
        if (low.isNotEmpty()) {
            GroupCard(containerColor = MaterialTheme.colorScheme.errorContainer) {
                Text("کم است:", style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onErrorContainer)
                low.forEach { i ->
                    Text("${i.name} — فقط ${DariNumbers.toFa(i.qty.toString())} ${i.unit} مانده",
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
                                state.db.setInventoryQty(sel.id, counted)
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
                        try {
                            state.db.upsertInventoryItem(
                                shop.id,
                                name,
                                unit,
                                sanitizedQty,
                                MoneyMath.parseDecimal(lowText),
                                expiry.ifBlank { null },
                                sellPriceText.toLongOrNull()
                            )
                            // The form is cleared only after the upsert returns. If it throws, the
                            // typed values stay for another try.
                            reload(); name = ""; qtyText = ""; lowText = ""; expiry = ""; sellPriceText = ""; message = null
                        } finally {
                            addBusy = false
                        }
                    }
                }
            }, canAdd, addBusy)
        }
    }
}
