/*
 * Checks that each int field in R's nested classes resolves to a resource of that type and name,
 * with dots in entry names read as underscores. It also checks that one formatted string fills in
 * its arguments.
 */
package ru.talvalia.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** Every field of the hand-written R names the resource that aapt put at that id. */
    @Test
    fun handWrittenRMatchesResourceTable() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        var n = 0
        for (cls in R::class.java.declaredClasses) for (f in cls.declaredFields) {
            if (f.type != Int::class.javaPrimitiveType) continue
            val id = f.getInt(null)
            assertEquals("type of ${cls.simpleName}.${f.name}", cls.simpleName, res.getResourceTypeName(id))
            assertEquals("name of ${cls.simpleName}.${f.name}", f.name, res.getResourceEntryName(id).replace('.', '_'))
            n++
        }
        // Guards against passing with nothing checked, such as R having no classes.
        assertTrue(n > 70)
        assertEquals("Подключение к h:1…", res.getString(R.string.core_conn_connecting, "h", 1))
    }
}
