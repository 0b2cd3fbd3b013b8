/*
 * Reports whether the system animator duration scale is zero, and remembers that answer while
 * composed.
 */
package com.raldavia.malyaar.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

fun isReducedMotion(context: Context): Boolean {
    return try {
        val scale =
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1.0f
            )

        // Only exactly zero counts. A missing setting reads as 1.0, and any error gives false.
        scale == 0f
    } catch (e: Exception) {
        false
    }
}

@Composable
fun rememberReducedMotion(): Boolean {
    val context =
        LocalContext.current

    // There are no keys, so a later settings change is not seen here.
    return remember {
        isReducedMotion(
            context
        )
    }
}
