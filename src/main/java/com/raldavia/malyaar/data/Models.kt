package com.raldavia.malyaar.data

// Default shelves: label, range and an optional value per shelf.
val DEFAULT_SHELVES: List<Triple<String, Pair<Long, Long>, Double?>> = listOf(
    Triple("قفسه\u0654 ۱ تا ۲۰", 1L to 20L, 20.0),
    Triple("قفسه\u0654 ۲۰ تا ۱۰۰", 20L to 100L, null),
    Triple("قفسه\u0654 ۱۰۰ تا ۳۰۰", 100L to 300L, null),
    Triple("قفسه\u0654 ۳۰۰ تا ۵۰۰", 300L to 500L, null),
    Triple("قفسه\u0654 ۵۰۰ تا ۸۰۰", 500L to 800L, null),
    Triple("قفسه\u0654 ۸۰۰ تا ۱٬۰۰۰", 800L to 1000L, 15.0),
    Triple("قفسه\u0654 ۱٬۰۰۰ تا ۱٬۵۰۰", 1000L to 1500L, null),
)

/** Default envelope names. */
val ENVELOPE_DEFAULTS = listOf("خرید فردا", "پول خانه", "سرمایه")
