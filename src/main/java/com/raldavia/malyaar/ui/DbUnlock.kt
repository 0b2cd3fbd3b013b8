/*
 * Compose entry screens shown ahead of the app's main content: a crash report with a log and a
 * continue button, a database-open error screen with a retry, and a one-time PIN re-entry screen.
 * All three build on EntryScaffold, the Entry colours and EntryGoldButton. The last two read and
 * change AppState directly rather than through callbacks.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CrashReportScreen(log: String, onContinue: () -> Unit) {
    EntryScaffold {
        Text("اپ دفعهٔ پیش درست باز نشد", color = EntryInk, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text("از این صفحه اسکرین‌شات بگیر و بفرست؛ بعد «ادامه» را بزن.", color = EntryMuted, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        // The log text is given the full width and the smallest body style, so long reports wrap
        // instead of being clipped sideways.
        Text(log, modifier = Modifier.fillMaxWidth(), color = EntryInk, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(20.dp))
        EntryGoldButton("ادامه", onContinue)
    }
}

@Composable
fun DbErrorScreen(state: AppState) {
    EntryScaffold {
        Text("دیتابیس باز نشد", color = EntryInk, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        // Falls back to a fixed message when dbError is null.
        Text(state.dbError ?: "دیتابیس باز نشد.", color = EntryInk, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        Text("داده‌ات دست نخورده است — دوباره رمز را بزن؛ نشد، اسکرین‌شات بفرست.", color = EntryMuted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        // The extra note appears only when the error text contains a fixed word; the comparison
        // with true turns a null dbError into false.
        if (state.dbError?.contains("مهاجرت") == true) {
            Text(
                "مهاجرت ناتمام ماند و فایلِ ساده سر جایش برگشت.",
                color = EntryMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
        }
        EntryGoldButton("دوباره رمز را بزن", {
            // dbError is cleared before lockDb is called, so the retry does not carry the old
            // message forward.
            state.dbError = null
            state.lockDb()
        })
    }
}

@Composable
fun V1PinMigrationScreen(state: AppState, onDone: () -> Unit) {
    // Held with remember, so it survives recomposition; it is only ever set on a wrong PIN and
    // never cleared here.
    var error by remember { mutableStateOf<String?>(null) }
    EntryScaffold {
        EntryLogoHeader()
        Spacer(Modifier.height(16.dp))
        Text("امنیتِ رمزِ قدیمی‌ات بالا می‌رود", color = EntryInk, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "رمزِ ۶ رقمیِ قدیمی با روشِ قدیمی ذخیره شده؛ یک بار بزن تا قوی ذخیره شود.",
            color = EntryMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))
        EntryErrorNote(error)
        PinPad(
            { pin, report ->
                val ok = state.secure.checkPin(pin)
                if (!ok) error = "رمزِ قدیمی اشتباه است — دوباره بزن."
                report(ok)
            },
            onDone,
        )
        Spacer(Modifier.height(16.dp))
        TextButton(
            onClick = {
                state.secure.clearPinHash()
                onDone()
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("فراموشی رمز", color = EntryMuted, style = MaterialTheme.typography.bodyLarge) }
    }
}
