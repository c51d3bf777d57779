/*
 * Suspending storage: get needs the value's KClass to rebuild it, and put and clearAll return
 * success.
 */
package com.linkedin.audiencenetwork.core.persistence

import kotlin.reflect.KClass

/**
 * Stores values by key across app launches.
 */
interface KeyValueStore {
    suspend fun <T : Any> put(key: String, value: T): Boolean

    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T?

    suspend fun clearAll(): Boolean
}
