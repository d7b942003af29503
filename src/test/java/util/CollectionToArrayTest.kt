/*
 * Tests for the toObjectArray and toTypedArray collection extensions. Both keep order and nulls,
 * and an empty list and an empty set give the same array instance. toTypedArray fills a big-enough
 * array in place, and otherwise returns a new array with the same component type.
 */
package util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    @Test
    fun toObjectArrayKeepsOrderAndSharesTheEmptyArray() {
        assertArrayEquals(arrayOf<Any?>("a", 1, null), listOf("a", 1, null).toObjectArray())
        assertSame(emptyList<Any?>().toObjectArray(), emptySet<Any?>().toObjectArray())
        assertEquals(0, emptyList<Any?>().toObjectArray().size)
    }

    @Test
    fun toTypedArrayFillsOrReplacesTheGivenArray() {
        // Four slots for two elements: slot 2 must become null to mark the end, while slot 3 keeps
        // "kept".
        val large = arrayOfNulls<String>(4).also { it[2] = "old"; it[3] = "kept" }
        val filled = listOf("a", "b").toTypedArray(large)
        assertSame(large, filled)
        assertArrayEquals(arrayOf("a", "b", null, "kept"), filled)
        val small = arrayOfNulls<String>(1)
        val grown = listOf("a", "b", "c").toTypedArray(small)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertNull(small[0])
        // An empty list still writes the null end marker into slot 0.
        val marked = arrayOf<String?>("x", "y")
        emptyList<String>().toTypedArray(marked)
        assertArrayEquals(arrayOf(null, "y"), marked)
    }
}
