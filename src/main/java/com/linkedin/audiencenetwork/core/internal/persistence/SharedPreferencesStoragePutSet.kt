/*
 * Stores a set under a key only when its element class is String; any other class is logged and
 * rejected with false.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import kotlin.reflect.KClass

internal suspend fun SharedPreferencesStorage.putSet(elementClass: KClass<*>, key: String, value: Set<*>): Boolean =
    when (elementClass) {
        // Each element goes through toString before the set is stored.
        String::class -> sharedPreferences.edit().putStringSet(key, value.map { it.toString() }.toSet()).commit().let { true }
        else -> {
            logger.debug("SharedPreferencesStorage", { "Unsupported set element type, value: $value" })
            false
        }
    }
