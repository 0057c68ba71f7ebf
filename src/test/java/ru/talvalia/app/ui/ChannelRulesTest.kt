/*
 * Pins two channel-screen rules: how a Server maps module letters to indices and labels, and where
 * syncCursor places the cursor.
 */
package ru.talvalia.app.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.talvalia.app.Channel
import ru.talvalia.app.data.Server
import ru.talvalia.app.data.ServerType
import ru.talvalia.app.portal.Talkgroup

class ChannelRulesTest {
    @Test
    fun moduleIndexAndLabel() {
        val s = Server("x", "XLX", ServerType.XLX, "h", 62030, module = "C", moduleNames = mapOf("A" to "BABA", "B" to " "))
        // Both ends are pinned: "z" and "~" expect 26, "5" and an empty argument expect 1, and
        // "bX" expects the index of its first letter.
        assertEquals(listOf(3, 1, 2, 26, 1, 26), listOf(s.moduleIndex(), s.moduleIndex(""), s.moduleIndex("bX"), s.moduleIndex("z"), s.moduleIndex("5"), s.moduleIndex("~")))
        // Only A has a nonblank name and so gains a suffix; B's blank name leaves the bare letter.
        assertEquals(listOf("A · BABA", "a", "B", "D"), listOf("A", "a", "B", "D").map(s::moduleLabel))
    }

    @Test
    fun cursorGoesToActiveChannelOrFirstRow() {
        val tgs = mutableStateOf(listOf(Talkgroup(number = 91), Talkgroup(number = 2503), Talkgroup(number = 9990)))
        val channel = mutableStateOf(Channel(2503, "Москва"))
        val cursor = mutableIntStateOf(-1)
        syncCursor(tgs, channel, cursor)
        assertEquals(1, cursor.intValue)
        channel.value = Channel(6, "Основная")
        syncCursor(tgs, channel, cursor)
        assertEquals(0, cursor.intValue)
        tgs.value = emptyList()
        // A stale cursor of 2 must still fall back to 0 once the list is empty.
        cursor.intValue = 2
        syncCursor(tgs, channel, cursor)
        assertEquals(0, cursor.intValue)
    }
}
