/*
 * Checks cDataManager's parsing helpers on small inline strings: malformed XML or JSON, or JSON
 * without the requested array, gives null; node lookup searches depth-first; and the children of
 * an XML element become one JSON object.
 */
package com.pelrevo.i2b.weatherdata

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class cDataManagerTest {
    private val dataManager = cDataManager()

    @Test
    fun unreadableTextGivesNull() {
        assertNull(dataManager.String2XMLList("<response><header>", "response"))
        assertNull(dataManager.String2JSONArray("<html>error</html>", "Results"))
        assertNull(dataManager.String2JSONArray("{\"Error\": \"none\"}", "Results"))
    }

    @Test
    fun findTheNodeListSearchesDepthFirstForTheFirstNodeOfTheName() {
        // The first n sits deeper than the second, so finding deep shows that the search goes down
        // a branch before trying later siblings.
        val root = dataManager.String2XMLList("<r><a><b><n><x>deep</x></n></b></a><n><x>shallow</x></n></r>", "r")!!
        assertEquals("deep", dataManager.FindtheNodeList(root, "n")!!.item(0).textContent)
        assertNull(dataManager.FindtheNodeList(root, "missing"))
    }

    @Test
    fun xmlList2JsonPassesOverTextAndEmptyNodes() {
        val item = dataManager.String2XMLList("<item>\n <tm>2010-01-05</tm> <sumRn></sumRn> <avgTa>-6.0</avgTa>\n</item>", "item")!!
        assertEquals("{\"tm\":\"2010-01-05\",\"avgTa\":\"-6.0\"}", dataManager.XMLList2JSON(item.item(0).childNodes).toString())
    }
}
