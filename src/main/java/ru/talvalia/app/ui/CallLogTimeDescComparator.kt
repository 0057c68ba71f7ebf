/*
 * Orders call log entries newest first by comparing b's timeMillis against a's; equal times tie.
 */
package ru.talvalia.app.ui

import java.util.Comparator

import ru.talvalia.app.data.CallLogEntry

/** Сортировка журнала по убыванию времени. */
internal class CallLogTimeDescComparator : Comparator<CallLogEntry> {
    override fun compare(a: CallLogEntry, b: CallLogEntry): Int = b.timeMillis.compareTo(a.timeMillis)
}
