package com.raldavia.malyaar.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.raldavia.malyaar.CrashLog

/** The state whose cold start has run: the stored key is tried once per process, not per composition. */
private var startedFor: AppState? = null

/**
 * Root of the UI. Seeds the nav stack, runs the start-up duties, shows the gates in the order the
 * state implies (pending crash log, DB error, forgot password, locked DB and accounts, legacy PIN
 * migration, app lock, onboarding while there is no shop), then the screen on top of the stack,
 * with the auth gate over it while a protected action waits.
 */
@Composable
fun MalyaarRoot(state: AppState) {
    val context = LocalContext.current
    var crashLog by remember { mutableStateOf(CrashLog.readPending(context)) }
    // Bumped when a gate that reads plain prefs (PIN hashes) is passed, so the root recomposes.
    var gates by remember { mutableStateOf(0) }

    // Set when a shop was opened for this unlock, so the start's own unlock does not open it twice.
    var opened by remember { mutableStateOf(false) }
    LaunchedEffect(state) {
        if (state.nav.isEmpty()) state.nav.add(Screen.Home)
        if (startedFor !== state) {
            startedFor = state
            if (state.dbLocked) state.unlockWithStoredKey()
        }
        if (!state.dbLocked) { opened = true; openShop(state) }
    }
    LaunchedEffect(state.dbLocked) {
        if (state.dbLocked) opened = false
        else if (!opened && state.shop == null) { opened = true; openShop(state) }
    }

    // Back in the foreground or back online, the outbox is flushed (refreshOnline) once the DB is open.
    val refresh = { if (!state.dbLocked) state.refreshOnline() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // The ON_START that the observer gets as it is added is the start's, whose open refreshes.
        var away = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> { state.noteBackgrounded(); away = true }
                Lifecycle.Event.ON_START -> { state.checkAppLockOnResume(); if (away) refresh() }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    DisposableEffect(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { refresh() }
        }
        cm.registerDefaultNetworkCallback(callback)
        onDispose { cm.unregisterNetworkCallback(callback) }
    }

    val top = state.nav.lastOrNull() ?: Screen.Home
    key(gates) { when {
        crashLog != null -> CrashReportScreen(crashLog!!) { CrashLog.clear(context); crashLog = null }
        state.dbError != null -> DbErrorScreen(state)
        state.showForgotPassword -> ForgotPasswordScreen(state, onBack = { state.showForgotPassword = false }) {
            state.showForgotPassword = false
            state.resetTo(Screen.Home)
        }
        state.dbLocked -> LockedStack(state, top)
        state.secure.hasV1PinHash() -> V1PinMigrationScreen(state) { gates++ }
        state.secure.hasPin() -> MigrationScreen(state) { gates++; state.resetTo(Screen.Home) }
        state.appLocked -> AppLockScreen(state)
        state.shop == null -> OnboardingScreen(state) { state.resetTo(Screen.Home) }
        else -> Box(Modifier.fillMaxSize()) {
            val isTab = goldNavTabs().any { it.screen == top }
            BackHandler(enabled = state.nav.size > 1) { state.back() }
            Box(Modifier.fillMaxSize().padding(bottom = if (isTab) 96.dp else 0.dp)) { ScreenContent(state, top) }
            if (isTab) GoldNavBar(top, { if (it != top) { state.resetTo(Screen.Home); if (it != Screen.Home) state.navigate(it) } }, Modifier.align(Alignment.BottomCenter))
            if (state.showAuthGate) {
                BackHandler { state.onAuthGateCancel() }
                AuthGateScreen(state) { state.showForgotPassword = true }
            }
        }
    } }
    state.googleLinkMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { state.googleLinkMessage = null },
            confirmButton = { TextButton(onClick = { state.googleLinkMessage = null }) { Text("باشه") } },
            text = { Text(msg) },
        )
    }
}

/** Loads the local shop once the DB is open; a DB that will not open shows DbErrorScreen. */
private fun openShop(state: AppState) {
    try {
        state.loadLocalShop()
        state.brain.init()
    } catch (e: Exception) {
        state.dbError = e.message ?: "دیتابیس باز نشد."
        return
    }
    state.refreshOnline()
    state.tryLinkPendingGoogle()
}

/** While the DB is locked: sign-up, login or the password that opens it. */
@Composable
private fun LockedStack(state: AppState, top: Screen) {
    val done = { state.resetTo(Screen.Home) }
    when {
        state.secure.token == null -> when (top) {
            Screen.Login -> LoginScreen(state, done)
            Screen.ChoosePassword -> ChoosePasswordScreen(state, done)
            else -> OnboardingScreen(state, done)
        }
        !state.secure.hasServerPassword -> ChoosePasswordScreen(state, done)
        else -> LoginScreen(state, done, note = "برای باز کردن داده‌ها رمزت را بزن.")
    }
}

/** The composable of each screen on the nav stack. */
@Composable
private fun ScreenContent(state: AppState, screen: Screen) {
    when (screen) {
        Screen.Onboarding -> OnboardingScreen(state) { state.resetTo(Screen.Home) }
        Screen.ChoosePassword -> ChoosePasswordScreen(state) { state.resetTo(Screen.Home) }
        Screen.Login -> LoginScreen(state, { state.resetTo(Screen.Home) })
        Screen.ForgotPassword -> ForgotPasswordScreen(state) { state.back() }
        Screen.ChangePassword -> ChangePasswordScreen(state)
        Screen.AppLock -> AppLockSettingsScreen(state)
        Screen.Migration -> MigrationScreen(state) { state.resetTo(Screen.Home) }
        Screen.Home -> HomeScreen(state)
        Screen.More -> MoreScreen(state)
        Screen.Rates -> RatesScreen(state)
        Screen.Inventory -> InventoryScreen(state)
        Screen.Shelves -> ShelvesScreen(state)
        Screen.Wholesalers -> WholesalersScreen(state)
        is Screen.WholesalerDetail -> WholesalerDetailScreen(state, screen.wholesalerId)
        Screen.Voice -> VoiceScreen(state)
        Screen.GroqChat -> GroqChatScreen(state)
        Screen.QuickSale -> QuickSaleScreen(state)
        Screen.Cashbox -> CashboxScreen(state)
        Screen.Settings -> SettingsScreen(state)
        Screen.Devices -> DevicesScreen(state)
        Screen.NasyaList -> NasyaListScreen(state)
        is Screen.CustomerDetail -> CustomerDetailScreen(state, screen.customerId)
        Screen.Reminders -> RemindersScreen(state)
        Screen.Reports -> ReportsScreen(state)
        is Screen.Receipt -> ReceiptScreen(state, screen.saleId)
        Screen.Subscription -> SubscriptionScreen(state)
        Screen.OwnerActivation -> OwnerActivationScreen(state)
        Screen.Feedback -> FeedbackScreen(state)
        Screen.DeleteAccount -> DeleteAccountScreen(state)
        Screen.DataExport -> DataExportScreen(state)
        Screen.DriveBackup -> DriveBackupScreen(state)
        Screen.Menu -> MenuScreen(state)
        Screen.CurrencyDesk -> CurrencyDeskScreen(state)
        Screen.GoldRate -> GoldRateScreen(state)
        Screen.Orders -> OrdersScreen(state)
        Screen.ServiceReceipt -> ServiceReceiptScreen(state)
        Screen.Appointments -> AppointmentsScreen(state)
        Screen.Membership -> MembershipScreen(state)
        Screen.Rooms -> RoomsScreen(state)
        Screen.Rentals -> RentalsScreen(state)
        Screen.Driver -> DriverScreen(state)
        Screen.SecondHand -> SecondHandScreen(state)
        Screen.ExpiryAlert -> ExpiryAlertScreen(state)
    }
}
