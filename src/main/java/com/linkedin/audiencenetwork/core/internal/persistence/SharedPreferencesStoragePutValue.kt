/*
 * Writes one value into the shared preferences as a string, choosing the encoding by the value's
 * runtime type, and returns whether that type was supported.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.util.Base64
import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.InputStream

/**
 * Numbers and booleans are stored as text, so 42 becomes "42" and true becomes "true"; every
 * supported branch yields true whatever commit returns.
 */
internal suspend fun SharedPreferencesStorage.putValue(key: String, value: Any?): Boolean =
    when (value) {
        is String -> sharedPreferences.edit().putString(key, value.toString()).commit().let { true }
        is Boolean -> sharedPreferences.edit().putString(key, value.toString()).commit().let { true }
        is Int -> sharedPreferences.edit().putString(key, value.toString()).commit().let { true }
        is Long -> sharedPreferences.edit().putString(key, value.toString()).commit().let { true }
        is Float -> sharedPreferences.edit().putString(key, value.toString()).commit().let { true }
        is JSONObject -> sharedPreferences.edit().putString(key, value.toString()).commit().let { true }
        is ByteArray -> sharedPreferences.edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT)).commit().let { true }
        is InputStream -> {
            // putInputStreamBlock rewinds the stream, and it is then read fully as text and closed
            // by use, all on the IO context.
            val text = withContext(ioCoroutineContext) {
                putInputStreamBlock(value)
                value.bufferedReader().use { it.readText() }
            }
            // The commit runs after withContext returns, back on the caller's context, using the
            // text read from the stream.
            sharedPreferences.edit().putString(key, text).commit().let { true }
        }
        is DataModel -> sharedPreferences.edit().putString(key, gson.toJson(value)).commit().let { true }
        is Collection<*> -> sharedPreferences.edit().putString(key, gson.toJson(value)).commit().let { true }
        else -> {
            // A null value matches no branch and ends here too; nothing is written, and false
            // tells the caller the type was rejected.
            logger.debug("SharedPreferencesStorage", { "Unsupported value type for key: $key, value: $value" })
            false
        }
    }
