/*
 * Exercises several small structures through their public behaviour: a keyed context chain built
 * with plus and trimmed with minusKey, a doubly linked segment list whose removed nodes get
 * unlinked, entry and key views that write through to their maps, a map whose values are its own
 * keys, and a transform that passes items on but fails on null. The tests share only the three
 * fixed keys. Within a test, later asserts depend on the changes made by earlier lines.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.AbstractMap.SimpleEntry

class ContextAndCollectionsTest {
    /**
     * Key keeps identity equality, so a fresh Key("none") matches no element, and a new Key("B")
     * would not match b either.
     */
    class Key(val name: String) : ContextKey

    /**
     * As a data class, Element compares its key (by identity) and its value, so a newly built
     * Element(b, 2) equals the one held in the chain.
     */
    data class Element(val key: Key, val value: Int) : ContextElement {
        override fun getKey(): ContextKey = key
        /**
         * This name=value text is what the context's toString joins, giving "[A=1, B=2, C=3]".
         */
        override fun toString() = "${key.name}=$value"
    }

    private val a = Key("A")
    private val b = Key("B")
    private val c = Key("C")

    @Test
    fun contextChainGetPlusMinusFoldEqualityAndText() {
        val context = Element(a, 1).plus(Element(b, 2)).plus(Element(c, 3))
        assertTrue(context is CombinedContext)
        assertEquals(Element(b, 2), context.get(b))
        assertNull(context.get(Key("none")))
        assertEquals("[A=1, B=2, C=3]", context.toString())
        // an element replaces the one with its key, and goes last
        assertEquals("[A=1, C=3, B=5]", context.plus(Element(b, 5)).toString())
        assertEquals("[A=1, C=3]", context.minusKey(b).toString())
        // Removing a from a two-element chain leaves the bare element for c, which compares equal
        // to Element(c, 3) itself.
        assertEquals(Element(c, 3), Element(a, 1).plus(Element(c, 3)).minusKey(a))
        // Removing an absent key and adding the empty context both give back the very same
        // instance.
        assertSame(context, context.minusKey(Key("none")))
        assertSame(context, context.plus(EmptyElementContext.INSTANCE))
        // fold visits A, B and C in that order, so appending each value to "" yields "123".
        assertEquals("123", context.fold("") { acc, element -> acc as String + (element as Element).value })
        val reordered = Element(c, 3).plus(Element(a, 1)).plus(Element(b, 2))
        // Equality ignores order: c, a, b holds the same three elements, and the hash codes must
        // match too.
        assertEquals(context, reordered)
        assertEquals(context.hashCode(), reordered.hashCode())
        assertNotEquals(context, Element(c, 3).plus(Element(a, 1)).plus(Element(b, 4)))
        assertNotEquals(context, context.minusKey(a))
    }

    @Test
    fun lockFreeNodesLinkCloseAndUnlinkRemovedNodes() {
        val first = ListSegment(null)
        val second = ListSegment(first)
        val third = ListSegment(second)
        assertTrue(first.setNextIfEmpty(second))
        // setNextIfEmpty only succeeds while the next link is unset; first already points to
        // second, so linking third fails.
        assertFalse(first.setNextIfEmpty(third))
        assertTrue(second.setNextIfEmpty(third))
        // the last node stays in place even when removed
        third.remove()
        assertSame(third, second.nextOrNull())
        val fourth = ListSegment(third)
        assertTrue(third.setNextIfEmpty(fourth))
        // removing second skips the removed third: first links straight to fourth
        second.remove()
        // Besides the forward link, fourth's back link is rewired to first, and livePrev agrees.
        assertSame(fourth, first.nextOrNull())
        assertSame(first, fourth.prevRaw)
        assertSame(first, fourth.livePrev())
        // Marking the tail removed succeeds and puts the CLOSED marker in its next slot, after
        // which nextOrNull gives null and no successor can be linked.
        assertTrue(fourth.markRemoved())
        assertSame(ListSymbols.CLOSED, fourth.nextRaw)
        assertNull(fourth.nextOrNull())
        assertFalse(fourth.setNextIfEmpty(ListSegment(fourth)))
        // For first, which still has fourth as its next, markRemoved reports false.
        assertFalse(first.markRemoved())
        first.clearPrev()
        assertNull(first.prevRaw)
    }

    @Test
    fun entryViewOfASortedMap() {
        val map = BackingMap()
        map["b"] = 2
        map["a"] = 1
        val entries = map.entries
        // Iteration follows key order: "b" was put first, yet "a" comes first.
        assertEquals(listOf(SimpleEntry("a", 1), SimpleEntry("b", 2)), entries.toList())
        assertTrue(entries.contains(SimpleEntry("a", 1)))
        assertFalse(entries.contains(SimpleEntry("a", 9)))
        // remove matches key and value, so ("a", 9) removes nothing, while ("a", 1) then does.
        assertFalse(entries.remove(SimpleEntry("a", 9)))
        assertTrue(entries.remove(SimpleEntry("a", 1)))
        // add refuses an entry already present and inserts a new one into the backing map, hence b
        // and c below.
        assertFalse(entries.add(SimpleEntry("b", 2)))
        assertTrue(entries.add(SimpleEntry("c", 3)))
        assertEquals(mapOf("b" to 2, "c" to 3), map)
        // A non-entry argument to contains throws ClassCastException rather than returning false.
        assertThrows(ClassCastException::class.java) { entries.contains("b") }
        entries.clear()
        assertTrue(map.isEmpty())
    }

    @Test
    fun keyViewOfAKeyedMap() {
        val map = KeyedMap()
        map["x"] = 1
        map["y"] = 2
        // Putting x again replaces its value and keeps its place, leaving two keys in the order x,
        // y.
        map["x"] = 3
        val keys = map.keys
        assertEquals(2, keys.size)
        assertEquals(listOf("x", "y"), keys.toList())
        val iterator = keys.iterator()
        iterator.next()
        // Removing through the key iterator drops x together with its value from the map.
        iterator.remove()
        assertEquals(mapOf("y" to 2), map)
        assertEquals(1, map.size)
    }

    @Test
    fun setBackedMapMapsEachKeyToItself() {
        // Counts createKeySet calls to show the key set is built once and reused.
        var created = 0
        val inner = object : ReadOnlyMap() {
            override fun createKeySet(): ReadOnlySet { created++; return ReadOnlySet(setOf("p", "q")) }
            override fun keySetUnsupported(): ReadOnlySet = throw UnsupportedOperationException()
            override fun containsKey(key: Any?) = key in keys
            override val size: Int get() = keys.size
        }
        val map = SetBackedMap(inner)
        // Repeated keys calls return one instance; the values are the keys themselves, and get
        // gives the key when present and null otherwise.
        assertSame(map.keys, map.keys)
        assertEquals(setOf("p", "q"), map.values.toSet())
        assertEquals("q", map["q"])
        assertNull(map["z"])
        assertEquals(2, map.size)
        // After all these reads, the inner key set was still created only once.
        assertEquals(1, created)
        // The wrapper answers keySetUnsupported with AssertionError, not the inner map's
        // UnsupportedOperationException.
        assertThrows(AssertionError::class.java) { map.keySetUnsupported() }
    }

    @Test
    fun validatingTransformPassesItemsThroughAndFailsOnNull() {
        val item = StringBuilder("a")
        // The upstream yields the builder and then null.
        val transform = ValidatingTransform(object : Upstream { override fun iterator() = mutableListOf<Any?>(item, null).iterator() })
        val items = transform.iterator()
        // The item comes through as the same instance; the null only fails when next reaches it.
        assertSame(item, items.next())
        assertThrows(NullPointerException::class.java) { items.next() }
    }
}
