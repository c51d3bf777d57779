/*
 * Pins RestliEncoder's output: objects become parenthesized key:value lists in input order, arrays
 * become List(...), and string values are URL-encoded, so a space turns into +.
 */
package com.linkedin.audiencenetwork.core.internal

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class RestliEncoderTest {
    private fun encode(json: String) = RestliEncoder.getEncodedValue(Json.parseToJsonElement(json))

    @Test
    fun aListIsEncodedWithUrlEncodedValues() {
        assertEquals("(q:List(a+b,2))", encode("""{"q":["a b",2]}"""))
    }

    @Test
    fun aNestedObjectKeepsItsKeyOrder() {
        assertEquals("(z:(y:1,b:x),a:true)", encode("""{"z":{"y":1,"b":"x"},"a":true}"""))
    }
}
