/*
 * Checks the json reader, which indexes a parsed Gson tree by key and converts values on demand,
 * and JsonBuilder with its json DSL. Reads remember the path they took, so a failure names it.
 * Outside parse the failure is an ElementNotParsed exception; inside parse it is an Either.Error
 * whose cause holds the path.
 */
package json

import com.google.gson.JsonParser
import functional.Either
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonTest {

    private val root = JsonParser.parseString("""{"code":200,"data":{"name":"A","ids":[1,2],"none":null}}""").json

    @Test
    fun readsPathsAndReportsWhereAReadFailed() {
        assertEquals(200, root["code"].int)
        assertEquals("A", root["data"]["name"].string)
        assertEquals(listOf(1, 2), root["data"]["ids"].array.map { it.int })
        assertNull(root["data"]["missing"].nullString)
        // A key present with a JSON null counts as missing for exists().
        assertFalse(root["data"]["none"].exists())
        assertTrue(root["data"].exists())

        // Indexing past a missing key does not throw; only the final conversion does, and its
        // message names the full path data/missing/x.
        val thrown = assertThrows(ElementNotParsed::class.java) { root["data"]["missing"]["x"].string }
        assertTrue(thrown.message!!.contains("'data/missing/x'"))
        // Reading "A" as an int throws, and parse turns that into an Either.Error.
        val failed = parse(root) { root["data"]["name"].int } as Either.Error
        assertTrue(failed.value.cause.contains("'data/name'"))
    }

    @Test
    fun buildsQuotedStringsRawObjectsLiteralsAndSkipsNullPairs() {
        val inner = JsonBuilder().apply { "a" .. 1 }.toString()
        val built = json {
            "s" .. "x\"y"
            "o" .. inner
            "n" .. 5
            "b" .. true
            "skip".nn(null)
            "keep".nn(2)
            "l" .. listOf(3, 5)
            "e" .. emptyList<Int>()
            "z" .. JsonNull
        }
        // Strings are quoted and escaped, while the built object text under o appears unquoted. nn
        // drops its pair on null, list elements come out as quoted strings, and JsonNull writes
        // null.
        assertEquals("""{"s":"x\"y","o":{"a":1},"n":5,"b":true,"keep":2,"l":["3","5"],"e":[],"z":null}""", built)
    }
}
