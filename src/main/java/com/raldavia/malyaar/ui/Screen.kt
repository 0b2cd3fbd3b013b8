/*
 * Defines the closed set of screens the UI can show, as one sealed hierarchy. Because the class is
 * sealed, a Kotlin when over Screen can cover every case without an else branch. Screens with no
 * parameters are singleton objects, compared by identity. The few that need an id are data
 * classes, compared by value.
 */
package com.raldavia.malyaar.ui

sealed class Screen {
    object Onboarding : Screen()
    object ChoosePassword : Screen()
    object Login : Screen()
    object ForgotPassword : Screen()
    object ChangePassword : Screen()
    object AppLock : Screen()

    object Home : Screen()
    object More : Screen()
    object Inventory : Screen()
    object SecondHand : Screen()
    object Shelves : Screen()
    object Rooms : Screen()
    object Wholesalers : Screen()
    /**
     * Data class equality means two instances with the same wholesalerId, for example 7 and 7, are
     * equal and share a hashCode.
     */
    data class WholesalerDetail(val wholesalerId: Long) : Screen()
    object Driver : Screen()
    object Voice : Screen()
    object GroqChat : Screen()
    object QuickSale : Screen()
    object CurrencyDesk : Screen()
    object Cashbox : Screen()
    object Settings : Screen()
    object NasyaList : Screen()
    object Appointments : Screen()
    object Reminders : Screen()
    object Devices : Screen()
    object GoldRate : Screen()
    object Menu : Screen()
    object Reports : Screen()
    object Orders : Screen()
    object Rentals : Screen()
    object Migration : Screen()
    object Rates : Screen()
    object Subscription : Screen()
    object Membership : Screen()
    object OwnerActivation : Screen()
    object Feedback : Screen()
    object DeleteAccount : Screen()

    /**
     * Carries the sale id to show, so each sale gets its own equal-by-value instance.
     */
    data class Receipt(val saleId: Long) : Screen()
    data class CustomerDetail(val customerId: Long) : Screen()
    object DriveBackup : Screen()
    object DataExport : Screen()
    object ExpiryAlert : Screen()

    object ServiceReceipt : Screen()
}
