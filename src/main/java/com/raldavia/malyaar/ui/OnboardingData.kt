/*
 * Holds owner, contact, one-time code, shop, location and twice-typed password values for
 * onboarding in one mutable record.
 */
package com.raldavia.malyaar.ui

/**
 * Every field is a var with a default, so it can be filled in piece by piece; only province and
 * businessMode start non-empty.
 */
data class OnboardingData(
    var ownerName      : String = "",
    var phone          : String = "",
    var email          : String = "",
    var otpCode        : String = "",
    var shopName       : String = "",
    var shopKind       : String = "",
    var shopKindCustom : String = "",
    var province       : String = "کابل",
    var area           : String = "",
    var businessMode   : String = "پرچون",
    var password       : String = "",
    var passwordAgain  : String = "",
)
