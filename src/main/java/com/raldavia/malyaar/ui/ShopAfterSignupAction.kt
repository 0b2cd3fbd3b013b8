package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SubscriptionInfo
import kotlin.jvm.internal.Ref

internal class ShopAfterSignupAction(
    private val state: AppState,
    private val created: Shop,
    private val onDone: (Boolean, String) -> Unit,
    private val error: Ref.ObjectRef<String>
) {
    operator fun invoke() {
        state.updateShop(created)
        // a new shop starts a 7-day trial on the simple plan
        state.subscription = SubscriptionInfo("simple", isTrial = true, maxItems = 99)
        state.trialDaysLeft = 7
        // Reads error.element when invoked, not when built, so any message set before this runs is
        // passed on.
        onDone(true, error.element)
    }
}
