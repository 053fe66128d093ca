/*
 * Checks the app.core helpers at their edges: clamping, defaults, empty and null input, ASCII-only
 * character classes, and the view, toast and intent helpers on a real Activity.
 */
package com.alvatix.kxmyhj

import android.app.Activity
import android.view.View
import android.widget.EditText
import app.core.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "hdpi")
class HelpersTest {
    @Test
    fun helpersKeepTheirRules() {
        val l = listOf(1, 2, 3)
        // The end is clamped to the size: (1, 5) on three items gives indices 1 and 2, and a start
        // past the end gives an empty list.
        assertEquals(listOf(2, 3), l.subListSafe(1, 5))
        assertEquals(emptyList<Int>(), l.subListSafe(5, 9))
        assertEquals(listOf(1), l.subListSafe(endExclusive = 1))
        assertEquals(emptyList<Int>(), l.subListSafe(2, 2))
        assertEquals(emptyList<Int>(), (null as List<Int>?).subListSafe(0, 1))
        assertEquals("b", firstMatch(arrayOf(false, true, true), arrayOf("a", "b", "c"), "x"))
        assertEquals("x", firstMatch(arrayOf(false, false), arrayOf("a", "b"), "x"))
        // Arrays of different lengths give the default even though a flag is true.
        assertEquals("x", firstMatch(arrayOf(true), arrayOf("a", "b"), "x"))
        assertEquals(2, l.lastIndex())
        assertEquals(0, emptyList<Int>().lastIndex())
        assertNull(l.getOrNull(3) ?: l.getOrNull(-1))
        // Only ASCII letters count, and the empty string passes.
        assertTrue("".isLetters() && "abZ".isLetters() && !"ab1".isLetters() && !"é".isLetters())
        // Needs at least one letter and one digit; other characters may appear.
        assertTrue("a1!".isLettersAndDigits() && !"abc".isLettersAndDigits() && !"12".isLettersAndDigits())
        assertTrue("".isDigits() && "0129".isDigits() && !"1a".isDigits() && !"١".isDigits())
        // Only \n is removed; \r stays.
        assertEquals("a\rb", "a\r\nb\n".removeNewlines())
        assertNull(null.removeNewlines())
        val seen = mutableListOf<Int>()
        // Stops after the first element for which the block is true, that element included.
        listOf(1, 2, 3, 4).forEachUntil { seen += it; it == 2 }
        assertEquals(listOf(1, 2), seen)
        // hdpi means density 1.5: 4 px / 1.5 = 2.67, truncated to 2 dp; 3 dp × 1.5 = 4.5 px.
        assertEquals(2, pxToDp(4))
        assertEquals(4.5f, dpToPx(3), 0f)

        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        EditText(a).run {
            notSpace()
            setText("a b c")
            assertEquals("abc", text.toString())
            assertEquals(3, selectionEnd)
        }
        View(a).run {
            setViewVisibility(false, keepSpace = true)
            assertEquals(View.INVISIBLE, visibility)
            setViewVisibility(false)
            assertEquals(View.GONE, visibility)
        }
        a.showToast(" ")
        assertNull(ShadowToast.getTextOfLatestToast())
        // Only the int, String, Char and Double values arrive as extras; the list under x does
        // not.
        a.startActivityWithExtras(MainActivity::class.java, hashMapOf("i" to 1, "s" to "t", "c" to 'c', "d" to 0.5, "x" to l))
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals(setOf("i", "s", "c", "d"), i.extras!!.keySet())
        assertTrue(i.getIntExtra("i", 0) == 1 && i.getCharExtra("c", ' ') == 'c' && i.getDoubleExtra("d", 0.0) == 0.5)
    }
}
