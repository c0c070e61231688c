package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One audit-trail entry: a change that can be undone.
 *
 * An entry records what this one change did — [record], [change], [summary] —
 * and the row it touched, [rowId].
 */
@Entity(tableName = "history")
data class HistoryEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long = System.currentTimeMillis(),
    val record: String = Record.LOAD.name,
    val change: String = Change.ADDED.name,
    /** Human label, "Load 14,220 kg", shown in the list. */
    val summary: String = "",
    /** Snapshot of the record for this change. */
    val snapshot: String = "",
    /** The row id this entry touched. */
    val rowId: Long = 0,
    /** Set once the change has been undone. */
    val undone: Boolean = false,
) {
    /**
     * A stored name that matches no enum constant falls back to LOAD or ADDED instead of throwing,
     * so such rows still show in the list. The same applies to changeType.
     */
    val recordType get() = try { Record.valueOf(record) } catch (e: Throwable) { Record.LOAD }
    val changeType get() = try { Change.valueOf(change) } catch (e: Throwable) { Change.ADDED }

    /** Whether Undo may be offered: only while the change has not been undone. */
    val canUndo: Boolean get() = !undone
}
