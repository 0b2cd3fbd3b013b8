package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitOnboarding(
    state: AppState,
    password: MutableState<String>,
    adoptedServerId: MutableState<Long?>,
    pendingAdopt: MutableState<JSONObject?>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Set the password on the server first. On failure, show the error and clear busy; no shop is
    // created or adopted.
    when (val pRes = state.api.passwordSet(password.value)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            savePassword(state, password)
        }
        is ApiResult.Fail -> {
            withContext(Dispatchers.Main) { busy.value = false; error.value = pRes.messageFa }
            return
        }
    }
    // With no adopted shop, create a new one. Busy is cleared and the app unlocked only when
    // creation calls back.
    if (adoptedServerId.value == null) {
        withContext(Dispatchers.Main) {
            state.createShopAfterSignup { _, _ ->
                busy.value = false
                state.authUnlocked = true
                onDone()
            }
        }
        return
    }
    val adoptedObj = pendingAdopt.value
    // If an adopted id exists but there is no pending object, the local insert is skipped and
    // onboarding finishes directly.
    if (adoptedObj != null) {
        val localShopId = state.db.insertShop(Shop(
            serverId = adoptedObj.optLong("id"),
            name = adoptedObj.optString("name"),
            kind = adoptedObj.optString("kind", "دکان"),
            agentName = adoptedObj.optString("agent_name", "حساب\u200cدار"),
            claimedByName = adoptedObj.optString("owner_name"),
        ))
        state.db.seedShelves(localShopId)
        state.db.seedEnvelopes(localShopId)
        withContext(Dispatchers.Main) { seedShopDetails(state, localShopId) }
    }
    withContext(Dispatchers.Main) { finishOnboarding(state, onDone, busy) }
}
