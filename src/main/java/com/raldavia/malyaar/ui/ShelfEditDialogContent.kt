package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath

@Composable
private fun ShelfEditDialogContent(
  saving: MutableState<Boolean>,
  minText: MutableState<String>,
  maxText: MutableState<String>,
  pctText: MutableState<String>,
  name: MutableState<String>,
  error: MutableState<String?>,
  onSave: (String, Long?, Long?, Double?) -> Unit,
) {
  TextButton(
    onClick = {
      if (!saving.value) {
        val min = DariNumbers.parseAmount(minText.value)
        val max = DariNumbers.parseAmount(maxText.value)
        val pct = MoneyMath.parseDecimal(pctText.value)
        // Checks run in order; only the first failure is shown.
        when {
          name.value.isBlank() -> error.value = "نام قفسه را بنویس."
          // Both bounds are required; equal bounds such as 500 to 500 pass.
          !(min != null && max != null && min <= max) -> error.value = "بازه درست نیست."
          pctText.value.isNotBlank() && pct == null -> error.value = "فیصد درست نیست."
          pct != null && (pct < 0.0 || pct > 100.0) -> error.value = "فیصد بین ۰ تا ۱۰۰ باشد."
          else -> {
            saving.value = true
            // Min and max are non-null here because the range check passed.
            onSave(name.value.trim(), min, max, pct)
          }
        }
      }
    },
    modifier = Modifier.heightIn(min = 48.dp),
    enabled = !saving.value,
  ) { Text(Strings.SAVE) }
}
