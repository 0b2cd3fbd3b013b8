package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

/**
 * Only a limit of exactly 50 gets the premium text. Every other value gets the plain-plan text.
 */
fun showShelfLimitMessage(shelfLimit: Int, message: MutableState<String>) {
    setSettingsMessage(
        message,
        if (shelfLimit == 50) {
            "در پلن پریمیوم بیشینه ۵۰ قفسه است."
        } else {
            "در پلن ساده بیشینه ۸ قفسه است — برای ۵۰ قفسه به پریمیوم ارتقا بده."
        }
    )
}
