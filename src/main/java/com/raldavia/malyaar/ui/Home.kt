/*
 * Draws the home dashboard for the current shop: a header with a reminders button, a time-of-day
 * greeting, today's money figures, shortcut tiles, context cards, one card per section the shop
 * type enables, and fixed cards at the end. HomeScreen holds the figures in remembered state that
 * its local reload() fills from state.db. One shared count-up progress value drives every animated
 * number and the week chart. Every tap leads to state.navigate with a Screen value, either from
 * fixed tiles and cards or through SectionRow, which pairs sectionMeta's label and icon with a
 * route for each ShopSection.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldavia.malyaar.R
import com.raldavia.malyaar.data.ShopSection
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.ExpiryDates
import com.raldavia.malyaar.util.Jalali
import java.util.Calendar

/**
 * Reads everything it shows from the AppState passed in and changes nothing itself except through
 * state.navigate. The money figures are fetched by reload(), not during composition. Some cards
 * further down, such as the rates and expiry cards, query state.db directly while composing.
 */
@Composable
fun HomeScreen(state: AppState) {
    val shop = state.shop
    // Each figure starts at zero (or an empty list), so the first frame shows zeros until reload()
    // has run; remember keeps the values across recompositions of this screen.
    var salesToday by remember { mutableStateOf(0L) }
    var profitToday by remember { mutableStateOf(0L) }
    var salesCount by remember { mutableStateOf(0) }
    var nasyaToday by remember { mutableStateOf(0L) }
    var expensesToday by remember { mutableStateOf(0L) }
    var owed by remember { mutableStateOf(0L) }
    var cashbox by remember { mutableStateOf(0L) }
    // One label and amount per day, handed unchanged to RevenueBarChart at the bottom.
    var weekSales by remember { mutableStateOf<List<Pair<String, Long>>>(emptyList()) }
    // Pulls all eight figures for the current shop in one pass. It is called only from the two
    // effects below, so the figures refresh on those triggers and not on every recomposition.
    fun reload() {
        // With no shop, every figure keeps whatever it last held, which is zero on a fresh screen.
        shop ?: return
        val totals = state.db.todayTotals(shop.id)
        // todayTotals returns a Triple read in the order sales, profit, sale count; swapping the
        // order here would silently mislabel the cards.
        salesToday = totals.first; profitToday = totals.second; salesCount = totals.third
        nasyaToday = state.db.todayNasyaTaken(shop.id)
        expensesToday = state.db.todayExpenses(shop.id)
        owed = state.db.totalOwedToShop(shop.id)
        cashbox = state.db.expectedCashbox(shop.id)
        weekSales = state.db.dailySales(shop.id, 7)
    }
    // Keyed on the shop id, so switching to another shop reloads its figures. On first composition
    // this effect and the next one both start, so reload() runs once for each.
    LaunchedEffect(shop?.id) { reload() }
    // Refresh the home KPIs whenever the navigation stack changes, so totals
    // are current after returning from another screen.
    LaunchedEffect(state.nav.size) { reload() }
    // The six totals are chained with `to` into one nested Pair, so the single value given to
    // rememberCountUpProgress changes whenever any of them changes. salesCount and weekSales are
    // not part of it. The resulting kpiProgress is shared by the summary card, both count-up rows
    // and the chart.
    val kpiProgress by rememberCountUpProgress(salesToday to profitToday to nasyaToday to expensesToday to owed to cashbox)

    // Read on every recomposition, so the calendar card follows the device date without any extra
    // state.
    val date = Jalali.today()
    val sections = state.shopType.sections()
    val ownerName = shop?.ownerName?.takeIf { it.isNotBlank() }
    // The hour is read from the device clock at composition time. For example, hour 12 falls in
    // the second range, hour 20 in the last, and hour 4 also gets the night greeting because only
    // 5 to 19 is covered by named ranges.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val greetingTime = when (hour) {
        in 5..11 -> "صبح بخیر"
        in 12..16 -> "چاشت بخیر"
        in 17..19 -> "عصر بخیر"
        else -> "شب بخیر"
    }
    // ownerName is null both when there is no shop and when the stored name is blank, so in either
    // case only the time greeting appears.
    val greetingText = if (ownerName != null) "$greetingTime، $ownerName جان" else greetingTime

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Header: app logo, the Malyaar wordmark + shop name, and the reminders
        // bell as a rounded glass button with a dot while customers owe money.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.logo_mark),
                contentDescription = "لوگوی مال‌یار",
                modifier = Modifier.size(52.dp),
                contentScale = ContentScale.Fit,
            )
            // weight(1f) gives this column all width left over by the two 52dp boxes, pushing the
            // bell to the far end of the row.
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Text(
                    "مال‌یار",
                    style = MaterialTheme.typography.headlineLarge,
                    color = MalyaarInk,
                )
                // Fallback title used while no shop is loaded.
                Text(shop?.name ?: "دکان من", style = MaterialTheme.typography.bodyMedium, color = MalyaarMuted)
            }

            // Modifier order matters here: shadow comes before clip so the shadow is drawn outside
            // the rounded shape, and clickable comes after clip so the touch ripple stays inside
            // the corners.
            Box(
                Modifier
                    .size(52.dp)
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(18.dp),
                        ambientColor = MalyaarPrimary.copy(alpha = 0.16f),
                        spotColor = MalyaarPrimary.copy(alpha = 0.16f),
                    )
                    .clip(RoundedCornerShape(18.dp))
                    .background(MalyaarGlass)
                    .border(1.dp, MalyaarBorder, RoundedCornerShape(18.dp))
                    .clickable(role = Role.Button) { state.navigate(Screen.Reminders) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Notifications, contentDescription = "یادآوری‌ها",
                    modifier = Modifier.size(26.dp),
                    tint = MalyaarPrimaryStart,
                )
                // The dot depends only on owed being above zero; a zero or negative balance shows
                // a plain bell.
                if (owed > 0)
                    // Aligned to the top-end corner, then offset 10dp inward on both axes so the
                    // dot sits over the icon rather than on the box edge.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = (-10).dp, y = 10.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE53935)),
                    )
            }
        }
        Spacer(Modifier.height(14.dp))
        // Time-of-day Dari greeting, with the owner's name when one is set.
        Text(
            greetingText,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineMedium,
            color = MalyaarInk,
            textAlign = TextAlign.Center,
        )

        ExpiryBanner(state)
        ExpiryWarningCard(state)

        // The card below sets its own elevation to 0 and draws a primary-tinted shadow through its
        // modifier instead, so only one shadow shows; the second card repeats this pattern.
        Spacer(Modifier.height(14.dp))
        // Rounded, lifted glass card with today's sales and profit.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(32.dp),
                    ambientColor = MalyaarPrimary.copy(alpha = 0.16f),
                    spotColor = MalyaarPrimary.copy(alpha = 0.16f),
                ),
            shape = RoundedCornerShape(32.dp),
            colors = CardDefaults.cardColors(containerColor = MalyaarGlass),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, MalyaarBorder),
        ) { SalesSummary(salesToday = salesToday, kpiProgress = kpiProgress, profitToday = profitToday) }

        Spacer(Modifier.height(18.dp))
        // Quick-action tiles: new sale, credit list, wholesaler purchase,
        // cashbox and more.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Every tile gets weight(1f), so the five tiles split the row width equally whatever
            // their label lengths.
            QuickAction("فروش", Icons.Filled.Add, Modifier.weight(1f)) { state.navigate(Screen.QuickSale) }
            // Leads to the same screen as the NASYA and CUSTOMERS section cards further down.
            QuickAction("نسیه", Icons.Filled.List, Modifier.weight(1f)) { state.navigate(Screen.NasyaList) }
            QuickAction("خرید", Icons.Filled.Inventory2, Modifier.weight(1f)) { state.navigate(Screen.Wholesalers) }
            QuickAction("صندوق", Icons.Filled.Wallet, Modifier.weight(1f)) { state.navigate(Screen.Cashbox) }
            QuickAction("بیشتر", Icons.Filled.MoreHoriz, Modifier.weight(1f)) { state.navigate(Screen.More) }
        }

        Spacer(Modifier.height(18.dp))
        // Glass card with two count-up rows: today's combined cash+credit
        // total on top, today's Nasya below, split by one divider.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(32.dp),
                    ambientColor = MalyaarPrimary.copy(alpha = 0.16f),
                    spotColor = MalyaarPrimary.copy(alpha = 0.16f),
                ),
            shape = RoundedCornerShape(32.dp),
            colors = CardDefaults.cardColors(containerColor = MalyaarGlass),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, MalyaarBorder),
        ) {
            // Holds two rows that count up with the same kpiProgress as the summary card, so all
            // three figures animate together.
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("فروش امروز نقد و نسیه", style = MaterialTheme.typography.titleMedium, color = MalyaarInk, modifier = Modifier.weight(1f))
                    // Combined cash + credit sales — "how much revenue flowed through today".
                    CountUpMoneyText(salesToday + nasyaToday, kpiProgress, MaterialTheme.typography.titleMedium.copy(color = MalyaarInk))
                }
                // The only separator; a third row would need its own divider above it.
                GroupDivider()
                Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("نسیه امروز", style = MaterialTheme.typography.titleMedium, color = MalyaarInk, modifier = Modifier.weight(1f))
                    CountUpMoneyText(nasyaToday, kpiProgress, MaterialTheme.typography.titleMedium.copy(color = MalyaarProfitInk))
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // Context cards, then the shop type's own sections.
        SectionCard("تقویم", date.withWeekday(), Icons.Filled.DateRange, null)
        // listRates is queried on each recomposition, and the card appears only while at least one
        // rate exists.
        if (state.db.listRates().isNotEmpty())
            SectionCard("نرخ ارز", "دالر و طلا — سرای شهزاده", Icons.Filled.CurrencyExchange, { state.navigate(Screen.Rates) })
        // Shown only for shop types that define alert text; a null alert adds nothing.
        state.shopType.alert?.let {
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = MalyaarCardShape, colors = CardDefaults.cardColors(containerColor = MalyaarGlass), border = BorderStroke(1.dp, MalyaarBorder)) {
                Text(it, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium, color = MalyaarInk)
            }
        }
        // Only shop types that list EXPIRY_ALERT among their extra sections pay for the inventory
        // read. Without a shop, near is an empty list and no card appears.
        if (ShopSection.EXPIRY_ALERT in state.shopType.extraSections) {
            val near = shop?.let { ExpiryDates.nearExpiry(state.db.listInventory(it.id)) } ?: emptyList()
            if (near.isNotEmpty()) {
                // Only negative day counts count as expired, so an item due today (0) is near but
                // not expired. For example, day counts -1, 0, 3 and 6 give a title of 4 items with
                // 1 expired.
                val expired = near.count { it.second < 0 }
                SectionCard(
                    "نزدیک انقضا: ${DariNumbers.toFa(near.size.toString())} جنس" +
                        if (expired > 0) " — ${DariNumbers.toFa(expired.toString())} تا منقضی شده" else "",
                    "تا ۷ روز دیگر — اول فوری‌ترین: ${near.first().first.name} (${ExpiryDates.daysLabel(near.first().second)})",
                    Icons.Filled.Notifications,
                    onClick = { state.navigate(Screen.ExpiryAlert) },
                )
            }
        }
        // Optional per-type note shown as plain text; null shows nothing.
        state.shopType.note?.let {
            Text(it, Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium, color = MalyaarLink)
        }
        // Trial-day countdown while the shop is on its free trial.
        state.trialDaysLeft?.let { days ->
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = MalyaarCardShape, colors = CardDefaults.cardColors(containerColor = MalyaarGlass), border = BorderStroke(1.dp, MalyaarBorder)) {
                // DariNumbers.toFa is given the decimal string of the day count, not the number
                // itself, the same way as the other counts on this screen.
                Text("آزمایشی رایگان: ${DariNumbers.toFa(days.toString())} روز مانده — بعدش اشتراک ساده ۹۹ افغانی در ماه.",
                    Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium, color = MalyaarInk)
            }
        }

        // Shown only while offline. The pending-rows sentence is appended only when pendingSync is
        // above zero.
        if (!state.online) Text(
            "آفلاین — روی گوشی ثبت می‌شود؛ انترنت آمد می‌فرستم." +
                if (state.pendingSync > 0) " ${DariNumbers.toFa(state.pendingSync.toString())} ردیف در انتظار همگام‌سازی." else "",
            Modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium, color = MalyaarMuted,
        )

        // Today's totals + 7-day revenue chart — today's sales figures live in the
        // countable glass card above; the chart is its own card.
        GroupCard {
            // The sale count is shown as its raw decimal string and, not being in the count-up
            // key, without animation.
            GroupInfo("کلک امروز", salesCount.toString())
            // Debt and expenses get warning colours; the cashbox row passes no colour and uses the
            // default.
            GroupInfoMoney("بدهکاری مشتریان", owed, MalyaarDanger)
            GroupInfoMoney("مصارف امروز", expensesToday, MalyaarWarning)
            GroupInfoMoney("صندوق مورد انتظار", cashbox)
        }
        // Sharing kpiProgress makes the bars grow in step with the money figures above.
        RevenueBarChart(weekSales, kpiProgress, title = "فروش ۷ روز گذشته")

        Spacer(Modifier.height(10.dp))

        // One card per section, in the order returned by shopType.sections().
        sections.forEach { section -> SectionRow(section, state) }

        SectionCard("بیشتر", null, Icons.Filled.MoreHoriz, { state.navigate(Screen.More) })
        // Settings stays available for every shop type, after the type-specific cards.
        SectionCard("تنظیمات", "قفسه‌ها، اشتراک، پشتیبان", Icons.Filled.Settings, { state.navigate(Screen.Settings) })

        // Support chat launcher — only for premium subscribers; the chat
        // itself lives on its own screen.
        if (state.subscription?.plan == "premium") SectionCard(
            "پشتیبانی چت", "تا ۲٬۰۰۰ جواب در ماه", Icons.Filled.Chat,
            onClick = { state.navigate(Screen.GroqChat) },
        )

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A fixed 62dp rounded button with its caption underneath, centred in whatever width the caller's
 * modifier gives, typically a weighted share of the row. The label doubles as the icon's content
 * description.
 */
@Composable
private fun QuickAction(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(62.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(22.dp),
                    ambientColor = MalyaarPrimary.copy(alpha = 0.16f),
                    spotColor = MalyaarPrimary.copy(alpha = 0.16f),
                        )
                .clip(RoundedCornerShape(22.dp))
                .background(MalyaarGlass)
                .border(1.dp, MalyaarBorder, RoundedCornerShape(22.dp))
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = label, modifier = Modifier.size(28.dp), tint = MalyaarPrimaryStart) }
        // Fixed gap between button and caption, so every tile in the row lines up the same.
        Spacer(Modifier.height(6.dp))
        // Bold label so each shortcut reads as a primary action,
        // not a tertiary caption.
        Text(label,
            color = MalyaarInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Vazirmatn,
        )
    }
}

/**
 * Builds a section card from sectionMeta's label and icon and attaches the route for that section.
 * Any ShopSection that reaches here needs both a sectionMeta entry and a branch in the when below.
 */
@Composable
private fun SectionRow(section: ShopSection, state: AppState) {
    val (label, icon) = sectionMeta(section)
    SectionCard(
        label, null, icon = icon,
        onClick = {
            when (section) {
                ShopSection.QUICK_SALE -> state.navigate(Screen.QuickSale)
                // Two differently labelled cards lead to the same screen.
                ShopSection.NASYA, ShopSection.CUSTOMERS -> state.navigate(Screen.NasyaList)
                ShopSection.INVENTORY -> state.navigate(Screen.Inventory)
                ShopSection.CASHBOX -> state.navigate(Screen.Cashbox)
                ShopSection.WHOLESALE -> state.navigate(Screen.Wholesalers)
                ShopSection.REPORTS -> state.navigate(Screen.Reports)
                ShopSection.REMINDERS -> state.navigate(Screen.Reminders)
                // Receipts have no list of their own; route to the sale flow.
                ShopSection.RECEIPT -> state.navigate(Screen.QuickSale)
                ShopSection.MENU -> state.navigate(Screen.Menu)
                ShopSection.CURRENCY_DESK -> state.navigate(Screen.CurrencyDesk)
                ShopSection.GOLD_RATE -> state.navigate(Screen.GoldRate)
                ShopSection.ORDERS -> state.navigate(Screen.Orders)
                ShopSection.SERVICE_RECEIPT -> state.navigate(Screen.ServiceReceipt)
                ShopSection.APPOINTMENTS -> state.navigate(Screen.Appointments)
                ShopSection.MEMBERSHIP -> state.navigate(Screen.Membership)
                ShopSection.ROOMS -> state.navigate(Screen.Rooms)
                ShopSection.RENTALS -> state.navigate(Screen.Rentals)
                ShopSection.DRIVER -> state.navigate(Screen.Driver)
                ShopSection.SECOND_HAND -> state.navigate(Screen.SecondHand)
                ShopSection.EXPIRY_ALERT -> state.navigate(Screen.ExpiryAlert)
            }
        },
    )
}

/**
 * An expression `when`, so it must cover every ShopSection value or the code will not compile.
 * Labels are distinct, but icons repeat (Book serves NASYA, ORDERS and ROOMS), so an icon alone
 * does not identify a section.
 */
private fun sectionMeta(section: ShopSection): Pair<String, ImageVector> = when (section) {
    ShopSection.QUICK_SALE -> "فروش سریع" to Icons.Filled.PointOfSale
    ShopSection.NASYA -> "دفتر نسیه" to Icons.Filled.Book
    ShopSection.CUSTOMERS -> "مشتری‌ها" to Icons.Filled.Group
    ShopSection.INVENTORY -> "انبار" to Icons.Filled.Inventory
    ShopSection.CASHBOX -> "صندوق و مصارف" to Icons.Filled.AccountBalance
    ShopSection.WHOLESALE -> "خرید از عمده‌فروش" to Icons.Filled.ShoppingCart
    ShopSection.REPORTS -> "گزارش‌ها" to Icons.Filled.Assessment
    ShopSection.REMINDERS -> "یادآوری‌ها" to Icons.Filled.Notifications
    ShopSection.RECEIPT -> "چاپ رسید" to Icons.Filled.Print
    ShopSection.MENU -> "منوی غذا و بیل" to Icons.Filled.Restaurant
    ShopSection.CURRENCY_DESK -> "دفتر ارزی" to Icons.Filled.CurrencyExchange
    ShopSection.GOLD_RATE -> "نرخ روز طلا" to Icons.Filled.Star
    ShopSection.ORDERS -> "سفارش‌ها" to Icons.Filled.Book
    ShopSection.SERVICE_RECEIPT -> "رسید تحویل" to Icons.Filled.Print
    ShopSection.APPOINTMENTS -> "نوبت‌ها" to Icons.Filled.Notifications
    ShopSection.MEMBERSHIP -> "عضویت‌ها" to Icons.Filled.Group
    ShopSection.ROOMS -> "اتاق‌ها" to Icons.Filled.Book
    ShopSection.RENTALS -> "کرایه‌ها" to Icons.Filled.Inventory
    ShopSection.DRIVER -> "حساب راننده" to Icons.Filled.Group
    ShopSection.SECOND_HAND -> "دست‌دوم" to Icons.Filled.Inventory
    ShopSection.EXPIRY_ALERT -> "هشدار خرابی / انقضا" to Icons.Filled.Notifications
}
