package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import kotlinx.coroutines.withContext
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import org.json.JSONException
import org.json.JSONObject
import android.util.Base64

/**
 * Key-value storage backed by Android's SharedPreferences.
 *
 * All persisted preferences are applied synchronously using commit() within
 * SharedPreferencesStorage
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") internal val ioCoroutineContext: CoroutineContext,
    @Suppress("UnusedPrivateMember") private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    internal val gson: Gson
) : KeyValueStore {

    /**
     * Each moduleName gets its own preferences file, so keys never collide across modules. For
     * example, "Core" gives "linkedinAudienceNetworkKeyValueStoreSharedPreferencesForCore".
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    private fun getMySharedPreferences() = appContext.getSharedPreferences(
        linkedinAudienceNetworkKeyValueStoreSharedPreferences,
        Context.MODE_PRIVATE
    )

    /**
     * The file is opened on first access. In this class that first access always happens inside
     * ioCoroutineContext, so the disk load stays off the caller's thread.
     */
    internal val sharedPreferences by lazy {
        getMySharedPreferences()
    }

    /**
     * Clear all existing preferences.
     *
     * @return True if the new values were successfully written, false otherwise
     */
    override suspend fun clearAll(): Boolean {
        // We intentionally want to use commit() rather than apply()
        return withContext(ioCoroutineContext) {
            // commit() returns false if the write to disk fails, and that result is what callers
            // get.
            sharedPreferences.edit().clear().commit()
        }
    }

    /**
     * Checks if key has a value associated with it
     *
     * @param key Preferences key
     *
     * @return true if key has a value associated with it, false otherwise
     */
    suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.contains(key)
        }
    }

    /**
     * Retrieve a value from key and value type.
     *
     * @param key Preferences key
     *
     * @return Value if found or null otherwise
     */
    override suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            // Every scalar is stored as a string, so the requested type decides the parsing. A
            // stored "42" reads as 42 for Int or Long, or as "42" for String. Unparseable text
            // yields null.
            when (valueType) {
                String::class -> {
                    sharedPreferences.getString(key, null) as? T
                }
                Boolean::class -> {
                    // Lowercasing first means "TRUE" reads as true, while "yes" or "1" read as
                    // null.
                    sharedPreferences.getString(key, null)?.lowercase()?.toBooleanStrictOrNull() as? T
                }
                Int::class -> {
                    sharedPreferences.getString(key, null)?.toIntOrNull() as? T
                }
                Long::class -> {
                    sharedPreferences.getString(key, null)?.toLongOrNull() as? T
                }
                Float::class -> {
                    sharedPreferences.getString(key, null)?.toFloatOrNull() as? T
                }
                JSONObject::class -> {
                    try {
                        sharedPreferences.getString(key, null)?.let { JSONObject(it) } as? T
                    } catch (e: JSONException) {
                        logger.warn(TAG, {
                            "Failed to parse JSONObject for key: $key in $linkedinAudienceNetworkKeyValueStoreSharedPreferences"
                        }, e)
                        null
                    }
                }
                ByteArray::class -> {
                    sharedPreferences.getString(key, null)?.let {
                        // Must mirror the Base64.DEFAULT encoding used in put(), since bytes are
                        // stored as Base64 text.
                        Base64.decode(it, Base64.DEFAULT) as T
                    }
                }
                InputStream::class -> {
                    sharedPreferences.getString(key, null)?.byteInputStream() as? T
                }
                else -> {
                    logger.warn(TAG, { "Unsupported value type $valueType for key: $key" })
                    null
                }
            }
        }
    }

    /**
     * Retrieve a [DataModel] value from key and value type.
     *
     * @param key Preferences key
     *
     * @return Value if found or null otherwise
     */
    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            sharedPreferences.getString(key, null)?.let { gson.fromJson(it, valueType.java) }
        }
    }

    /**
     * Sets a "Set<T>" value.
     *
     * @param key Preferences key
     * @param set Set<T> to be stored
     * @param elementClass Generic data type to store (excluding other Sets)
     *
     * @return True if the new values were successfully written, false otherwise
     */
    suspend fun <T : Any> putSet(key: String, set: Set<T>, elementClass: KClass<T>): Boolean {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                // Only String sets use putStringSet. Other element types are stored as a JSON
                // string, which getSet() never reads back; it returns null for them.
                String::class -> sharedPreferences.edit().putStringSet(key, set as Set<String>).commit()
                else -> {
                    val valueAsString = gson.toJson(set)
                    sharedPreferences.edit().putString(key, valueAsString).commit()
                }
            }
        }
    }

    /**
     * Gets the set<T> assigned to the key
     *
     * @param key Preferences key
     * @param elementClass Generic data type stored (excluding other Sets)
     *
     * @return Set if found or null otherwise
     */
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? {
        return withContext(ioCoroutineContext) {
            when (elementClass) {
                // A key written by putSet() with Strings must be read here, not through get(),
                // because SharedPreferences.getString() throws ClassCastException on a string set.
                String::class -> sharedPreferences.getStringSet(key, null) as? Set<T>
                else -> {
                    logger.warn(TAG, { "Only sets of String are supported, key: $key" })
                    null
                }
            }
        }
    }

    /**
     * Stores a value as a string. An InputStream value is reset before it is read.
     */
    override suspend fun <T : Any> put(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.edit()
                .putString(
                    key,
                    when (value) {
                        is String -> value
                        is Boolean -> value.toString()
                        is Int -> value.toString()
                        is Long -> value.toString()
                        is Float -> value.toString()
                        is JSONObject -> value.toString()
                        is InputStream -> {
                            // Rewind the stream to its mark before reading it
                            withContext(ioCoroutineContext) {
                                // reset() needs a stream that supports mark/reset with a mark set;
                                // otherwise InputStream.reset() throws IOException and nothing is
                                // written.
                                value.reset()
                            }
                            // The bytes are decoded as UTF-8, matching byteInputStream() in get(),
                            // so non-text bytes may not round-trip; ByteArray values use Base64
                            // instead.
                            String(value.readBytes())
                        }
                        is ByteArray -> Base64.encodeToString(value, Base64.DEFAULT)
                        else -> {
                            logger.warn(TAG, { "Unsupported value type ${value::class} for key: $key" })
                            // Exits before commit(), so an unsupported type leaves the stored
                            // value unchanged and returns false.
                            return@withContext false
                        }
                    }
                )
                .commit()
        }
    }

    /**
     * Removes the value assigned to a key
     *
     * @param key Preferences key
     *
     * @return True if successful (or if key doesn't exist) or false otherwise
     */
    suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // A missing key counts as success and opens no editor.
            if (sharedPreferences.contains(key)) {
                sharedPreferences
                    .edit()
                    .remove(key)
                    .commit()
            } else {
                true
            }
        }
    }

    companion object {
        private const val TAG = "SharedPreferencesStorage"
    }
}
