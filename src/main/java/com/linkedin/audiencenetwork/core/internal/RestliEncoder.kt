/*
 * Turns a kotlinx JSON element into a URL-safe Rest.li-style parameter string. getEncodedValue is
 * the only public entry point, and it walks the element recursively through the private encode
 * overloads. Objects become "(key:value,...)", arrays become "List(...)", and primitive text and
 * object keys are URL-encoded as UTF-8, while the structural separators are added unencoded.
 */
package com.linkedin.audiencenetwork.core.internal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder

object RestliEncoder {

    // Special strings used to construct restli parameters.
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"
    private const val restliUrlParamSeparator = ","
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlListDeclaration = "List"
    private const val restliUrlEmptyString = "''"

    private fun encode(stringToEncode: String): String = URLEncoder.encode(stringToEncode, "UTF-8")

    private fun encode(parameter: JsonElement): String? {
        return when (parameter) {
            is JsonArray -> encode(parameter.toList())
            is JsonObject -> encode(parameter.toMap())
            is JsonPrimitive -> encode(parameter.content)
            else -> null
        }
    }

    /**
     * Keys and values are both encoded, so {"a b":"c"} becomes "(a+b:c)". Commas, colons and
     * parentheses inside the text become percent escapes and cannot be mistaken for structure.
     */
    private fun encode(map: Map<String, JsonElement>) =
        restliUrlObjectStart +
                map.entries.map { encode(it.key) + restliUrlKeyValueSeparator + encode(it.value) }
                    .joinToString(restliUrlParamSeparator) + restliUrlObjectEnd

    /**
     * For example, ["x",1] becomes "List(x,1)", and an empty array becomes "List()".
     */
    private fun encode(list: List<JsonElement>) =
        restliUrlListDeclaration + restliUrlObjectStart +
                list.map { encode(it) }.joinToString(restliUrlParamSeparator) + restliUrlObjectEnd

    fun getEncodedValue(value: JsonElement): String {
        // Falls back to the restli empty string when the value can't be encoded.
        val encoded = try {
            encode(value)
        } catch (e: Exception) {
            null
        }
        return encoded ?: restliUrlEmptyString
    }
}
