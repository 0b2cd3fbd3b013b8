package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.raldavia.malyaar.data.SubscriptionInfo
import com.raldavia.malyaar.util.DariNumbers

@Composable
internal fun ColumnScope.SubscriptionInfoContent(
    planName: String,
    price: Int,
    sub: SubscriptionInfo?,
    daysLeft: Int?,
    state: AppState
) {
    Text("پلن تو: ${planName} — ${DariNumbers.money(price.toLong())} افغانی در ماه", style = MaterialTheme.typography.titleLarge)
    // The bundle notice shows only when a subscription exists, its bundle is active and the plan
    // is not "premium".
    if (sub != null && sub.bundleActive && sub.plan != "premium") {
        GroupDivider()
        // A blank bundleUntil falls back to the plain "active" text. Otherwise only its first ten
        // characters are shown.
        Text(
            if (sub.bundleUntil.isNotBlank()) "بستهٔ شاپ‌یار — ساده رایگان تا ${DariNumbers.toFa(sub.bundleUntil.take(10))}"
            else "بستهٔ شاپ‌یار — ساده رایگان فعال است",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge
        )
    }
    // A null daysLeft or one above 366 hides the trial line.
    if (daysLeft != null && daysLeft <= 366) {
        GroupDivider()
        Text("آزمایشی رایگان: $daysLeft روز مانده.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
    }
    // The brain cap and the device and shop limits all come from sub. Without it only the plan and
    // price show.
    if (sub != null) {
        GroupDivider()
        Text(
            "مغز: ${DariNumbers.toFa(state.brain.onlineUsedThisMonth.toString())} از ${DariNumbers.toFa(sub.brainCap.toString())} جواب این ماه — آفلاین رایگان است.",
            style = MaterialTheme.typography.bodyMedium
        )
        GroupDivider()
        Text(
            "دستگاه: تا ${DariNumbers.toFa(sub.deviceLimit.toString())} دستگاه — دکان: تا ${DariNumbers.toFa(sub.shopLimit.toString())} دکان.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
