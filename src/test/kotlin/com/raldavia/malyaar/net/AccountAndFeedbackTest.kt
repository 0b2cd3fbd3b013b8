/*
 * Drives MalyaarApi and FeedbackApi against a local MalyaarServer, started for each test and
 * stopped in stop. One-time codes are read from server.mailbox. api's token supplier reads the
 * mutable token field on each call, so assigning it after a verify signs in all later calls.
 */
package com.raldavia.malyaar.net

import com.raldavia.malyaar.server.MalyaarServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountAndFeedbackTest {
    private val server = MalyaarServer.startLocal()
    private var token: String? = null
    private val api = MalyaarApi { token }

    @After fun stop() = server.stop()

    @Test fun otpWrongCodeThenRightOneSignsUp() {
        assertTrue(api.otpRequest("0700123456", "shop@gmail.com") is ApiResult.Ok)
        val code = server.mailbox.last().second
        // Picks a code that always differs from the real one, whichever one the server sent.
        val wrong = api.otpVerify("0700123456", "shop@gmail.com", if (code == "111111") "222222" else "111111", "dev-1", "Phone")
        assertEquals("wrong_code", (wrong as ApiResult.Fail).code)
        val out = (api.otpVerify("0700123456", "shop@gmail.com", code, "dev-1", "Phone") as ApiResult.Ok).value
        assertEquals("0700123456", out.account.optString("phone"))
        assertEquals(false, out.hasPassword)
        // The session opened by the code is the one later calls use.
        token = out.token
        assertTrue(api.passwordSet("Shop-pass-1") is ApiResult.Ok)
        // A second passwordSet on the same account is refused with has_password.
        assertEquals("has_password", (api.passwordSet("Other-pass-2") as ApiResult.Fail).code)
    }

    @Test fun passwordLoginOnANewDeviceAsksForTheEmailCode() {
        api.otpRequest("0700123456", "shop@gmail.com")
        token = (api.otpVerify("0700123456", "shop@gmail.com", server.mailbox.last().second, "dev-1", "Phone") as ApiResult.Ok).value.token
        api.passwordSet("Shop-pass-1")
        // dev-2 has never signed in; a wrong password fails before any code is sent.
        assertEquals("wrong_password", (api.passwordLogin("0700123456", "nope-nope", "dev-2", "Tablet") as ApiResult.Fail).code)
        val step = (api.passwordLogin("0700123456", "Shop-pass-1", "dev-2", "Tablet") as ApiResult.Ok).value
        assertTrue(step is MalyaarApi.PasswordLoginResult.CodeRequired)
        // The code for this step is the newest mail in the mailbox, sent by the passwordLogin call
        // just before.
        val out = (api.passwordLoginVerifyCode("0700123456", server.mailbox.last().second, "dev-2", "Tablet") as ApiResult.Ok).value
        assertTrue(out.hasPassword)
        // A known device signs straight in.
        assertTrue((api.passwordLogin("0700123456", "Shop-pass-1", "dev-2", "Tablet") as ApiResult.Ok).value is MalyaarApi.PasswordLoginResult.Direct)
    }

    @Test fun feedbackTicketIsAnsweredAndReadBackWithItsKey() {
        val fb = FeedbackApi()
        // A message of only a space is refused as bad_input.
        assertEquals("bad_input", (fb.submitFeedback("7", "idea", " ", null) as ApiResult.Fail).code)
        val ticket = (fb.submitFeedback("7", "idea", "یک دکمه‌ی تازه", "0700") as ApiResult.Ok).value
        // Answers the ticket on the server side, so the status read below has an answer.
        server.answerFeedback(ticket.id, "ثبت شد")
        val status = (fb.getFeedbackStatus(ticket.id, ticket.lookupKey) as ApiResult.Ok).value
        assertEquals("solved_by_brain", status.status)
        assertEquals("ثبت شد", status.answer)
        // The right ticket id with a wrong lookup key gives not_found.
        assertEquals("not_found", (fb.getFeedbackStatus(ticket.id, "guess") as ApiResult.Fail).code)
    }
}
