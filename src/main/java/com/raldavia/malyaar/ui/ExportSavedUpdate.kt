package com.raldavia.malyaar.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.util.DariNumbers

/** Updates export UI state after the file is saved (runs on the Main thread). */
internal fun exportSavedUpdate(
    busy: MutableState<Boolean>,
    savedName: MutableState<String>,
    savedUri: MutableState<Uri?>,
    message: MutableState<String>,
    fileName: String,
    uri: Uri?,
    bytes: ByteArray,
) {
    // busy is cleared on both branches.
    busy.value = false
    // A null uri means the file was not saved. The earlier savedName and savedUri are left as they
    // were.
    if (uri != null) {
        savedName.value = fileName
        savedUri.value = uri
        // Integer division truncates: 5000 bytes shows 4, and under 1024 bytes shows 0.
        message.value = "خروجی گرفته شد — " + DariNumbers.toFa((bytes.size / 1024).toString()) + " کیلوبایت."
    } else {
        message.value = "فایل ذخیره نشد — دوباره بگو."
    }
}
