package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.SpecialBookEntry

/**
 * Optional labels and options default to null, and summary yields null unless a book kind supplies
 * its own.
 */
private data class BookConfig(
    val kind: String,
    val title: String,
    val hint: String,
    val titleLabel: String,
    val f1Label: String? = null,
    val f1Options: List<String>? = null,
    val f2Label: String? = null,
    val f3Label: String? = null,
    val amountLabel: String? = null,
    val noteLabel: String? = null,
    val statuses: List<String> = emptyList(),
    val summary: (List<SpecialBookEntry>) -> String? = { null },
)
