package com.raldavia.malyaar

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.ui.AppState

/** Test support: an account signed up on the local server with its shop open on this phone, as after sign-up. */
object TestShop {
    const val PASSWORD = "Kabul#2024"

    /** Signs [phone] up, sets its password, unlocks the DB with it and opens a new shop; returns the shop's local id. */
    fun open(state: AppState, phone: String = "0700123456", kind: String = "خوراکه‌فروشی"): Long {
        val email = "shop$phone@gmail.com"
        state.api.otpRequest(phone, email)
        val code = TestMalyaarApp.server!!.mailbox.last().second
        state.secure.token = (state.api.otpVerify(phone, email, code, state.deviceId, state.deviceLabel) as ApiResult.Ok).value.token
        state.api.passwordSet(PASSWORD)
        state.secure.hasServerPassword = true
        state.unlockWithPassword(PASSWORD)
        val serverId = (state.api.createShop("دکان آزمایشی", kind, "حساب‌دار", "کریم") as ApiResult.Ok).value
        val id = state.db.insertShop(Shop(serverId = serverId, name = "دکان آزمایشی", kind = kind, ownerName = "کریم"))
        state.db.seedShelves(id)
        state.db.seedEnvelopes(id)
        state.updateShop(state.db.getShop(id))
        return id
    }
}
