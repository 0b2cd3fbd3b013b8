/*
 * Names the sections a shop can show; ShopType.sections() filters and extends lists of these
 * values.
 */
package com.raldavia.malyaar.data

enum class ShopSection { QUICK_SALE, NASYA, INVENTORY, CASHBOX, CUSTOMERS, WHOLESALE, REPORTS, REMINDERS, RECEIPT, MENU, CURRENCY_DESK, GOLD_RATE, ORDERS, SERVICE_RECEIPT, APPOINTMENTS, MEMBERSHIP, ROOMS, RENTALS, DRIVER, SECOND_HAND, EXPIRY_ALERT }
