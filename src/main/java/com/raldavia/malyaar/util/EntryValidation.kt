package com.raldavia.malyaar.util

/**
 * Validation helpers for user entry fields.
 * Pure functions (no android deps) so they are unit-testable.
 */
object EntryValidation {

    /** Afghan mobile: 07 followed by exactly 8 digits (10 digits total). */
    fun isValidAfghanMobile(phone: String): Boolean =
        phone.matches(Regex("^07\\d{8}$"))

    /** Loose structural check: something@something.something (no spaces). */
    fun isValidEmailFormat(email: String): Boolean =
        email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))

    /** Strict Gmail-only check: the domain must be exactly gmail.com or googlemail.com,
     *  so "a@gmail.com.fake" is rejected. */
    fun isGmailAddress(email: String): Boolean {
        // Passing the format check first guarantees exactly one @, so the text after it is the
        // whole domain.
        if (!isValidEmailFormat(email)) return false
        val domain = email.substringAfter("@", "").lowercase()
        return domain in setOf("gmail.com", "googlemail.com")
    }

    /** 6-digit PIN. */
    fun isValidPin(pin: String): Boolean =
        pin.matches(Regex("^\\d{6}$"))

    /** Hybrid password policy: 8+ chars, at least one letter, one digit, one symbol. */
    fun isValidPassword(password: String): Boolean {
        if (password.length < 8) return false
        // isLetter and isDigit are Unicode-aware, so Dari letters and Persian digits count. A
        // space counts as a symbol.
        val hasLetter = password.any { it.isLetter() }
        val hasDigit = password.any { it.isDigit() }
        val hasSymbol = password.any { !it.isLetterOrDigit() }
        return hasLetter && hasDigit && hasSymbol
    }

    /**
     * Returns the missing-requirement Dari labels for a password (empty = valid).
     */
    fun passwordMissing(password: String): List<String> {
        val missing = mutableListOf<String>()
        // These four checks mirror isValidPassword, so the list is empty exactly when that returns
        // true. An empty password gets all four labels.
        if (password.length < 8) missing.add("دست\u200cکم ۸ حرف")
        if (password.none { it.isLetter() }) missing.add("یک حرف")
        if (password.none { it.isDigit() }) missing.add("یک رقم")
        if (password.none { !it.isLetterOrDigit() }) missing.add("یک نماد (مثل @ یا !)")
        return missing
    }
}
