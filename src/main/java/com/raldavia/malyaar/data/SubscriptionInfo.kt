/*
 * Holds subscription state as an immutable value in which every field has a default.
 */
package com.raldavia.malyaar.data

/**
 * An instance built with no arguments is inactive on plan "simple", priced 99, with brainUsed 0 of
 * brainCap 300.
 */
data class SubscriptionInfo(
    val plan: String = "simple",
    val planUntil: String = "",
    val active: Boolean = false,
    val priceAfn: Int = 99,
    val deviceLimit: Int = 3,
    val shopLimit: Int = 1,
    val brainCap: Int = 300,
    val brainUsed: Int = 0,
    val isOwner: Boolean = false,
    val hasPassword: Boolean = false,
    val bundleActive: Boolean = false,
    val bundleUntil: String = "",
    val effectivePlan: String = "",
)
