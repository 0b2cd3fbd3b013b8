package com.raldavia.malyaar.util

/**
 * Cash envelope-transfer domain. Funding an envelope is a zero-sum move
 * (cashbox -amount, envelope +amount); withdrawing reverses it
 * (envelope -amount, cashbox +amount).
 *
 * Pure Kotlin, unit-testable.
 */
object EnvelopeTransfer {

    /** Returns an error message for an invalid amount, or null when the amount is valid. */
    fun validateFund(amount: Long, cashboxBalance: Long): String? = when {
        // A non-positive amount is reported before the balance check. An amount equal to the
        // balance passes and drains the cashbox to 0.
        amount <= 0 -> "مبلغ را درست بده."
        amount > cashboxBalance -> "در صندوق فقط $cashboxBalance افغانی هست."
        else -> null
    }

    /**
     * Same rules as validateFund, checked against the envelope's balance.
     */
    fun validateWithdraw(amount: Long, envelopeBalance: Long, envelopeName: String): String? = when {
        amount <= 0 -> "مبلغ را درست بده."
        amount > envelopeBalance -> "در پاکت «$envelopeName» فقط $envelopeBalance افغانی هست."
        else -> null
    }

    /**
     * Net amount moved out of the cashbox over all moves: Σ moved from [CASHBOX_NAME]
     * − Σ moved to [CASHBOX_NAME].
     */
    fun netFunding(moves: List<TransferMove>): Long {
        var net = 0L
        for (m in moves) {
            // The two checks are not exclusive: a move from and to the cashbox nets 0, and moves
            // not touching it are ignored. Funding 500 and then withdrawing 200 gives 300.
            if (m.from == CASHBOX_NAME) net += m.amount
            if (m.to == CASHBOX_NAME) net -= m.amount
        }
        return net
    }

    /** Pure zero-sum delta for a Fund: returns (newCashboxBalance, newEnvelopeBalance). */
    fun applyFund(cashbox: Long, envelope: Long, amount: Long): Pair<Long, Long> =
        (cashbox - amount) to (envelope + amount)

    /** Pure zero-sum delta for a Withdraw: (newCashboxBalance, newEnvelopeBalance). */
    fun applyWithdraw(cashbox: Long, envelope: Long, amount: Long): Pair<Long, Long> =
        (cashbox + amount) to (envelope - amount)
}

/** The cash main-box (صندوق). */
const val CASHBOX_NAME = "صندوق"
