/*
 * Comparing b before a reverses Long order, so larger timeMillis sorts ahead.
 */
package ru.talvalia.app.data

// Orders entries newest first.
private class SmsLogTimeComparator<T> : java.util.Comparator<SmsLogEntry> {
    override fun compare(a: SmsLogEntry, b: SmsLogEntry): Int = compareValues(b.timeMillis, a.timeMillis)
}
