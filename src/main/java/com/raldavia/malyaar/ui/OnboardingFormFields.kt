package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Email-code data step — name + phone + email + "send code". */
private class OnboardingFormFields(
    private val data: OnboardingData,
    private val state: AppState,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val step: MutableState<Int>,
) {
    @Composable
    fun ColumnScope.Content() {
        Spacer(Modifier.height(16.dp))
        EntryTextField(name.value, { name.value = it }, "نام")
        Spacer(Modifier.height(12.dp))
        EntryTextField(
            phone.value,
            { v -> phone.value = v.filter { it.isDigit() }.take(10) },
            "شماره تلفن (07…، ۱۰ رقم)",
            isNumeric = true,
        )
        Spacer(Modifier.height(12.dp))
        // Trimmed on every change, so leading or trailing spaces never stay in the field.
        EntryTextField(
            email.value,
            { v ->
                email.value =
                    v.trim()
            },
            "ایمیل (فقط جیمیل — کد به همین می\u200cرود)"
        )
        Spacer(Modifier.height(20.dp))
        // While a request runs, a spinner replaces the button, so the code can't be sent twice.
        if (busy.value) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
            EntryGoldButton("کد را بفرست", {
                sendEmailCode(data, state, busy, name, error, phone, email, step)
            })
        }
    }
}
