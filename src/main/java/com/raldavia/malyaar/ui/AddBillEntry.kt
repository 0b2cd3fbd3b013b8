package com.raldavia.malyaar.ui

/**
 * Each call appends the same entry again; MenuBillCard counts repeats of an id as quantity.
 */
internal class AddBillEntry(
    private val bill: androidx.compose.runtime.snapshots.SnapshotStateList<com.raldavia.malyaar.data.SpecialBookEntry>,
    private val entry: com.raldavia.malyaar.data.SpecialBookEntry,
) : () -> Unit {
    override fun invoke() {
        bill.add(entry)
    }
}
