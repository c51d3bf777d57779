/*
 * Keeps one boolean in private shared preferences, so it outlives the process; CoreServiceImpl
 * reads it to skip token and bidder work.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Keeps the flag that tells services this start only serves a shutdown.
 */
internal object ServiceUtils {
    private const val SHARED_PREFERENCES = "init_for_shutdown_shared_preferences"
    private const val KEY = "initialization_for_shutdown"

    /**
     * Stores forceClearGraph as the flag. commit() writes synchronously, so a read right after
     * sees the new value, and an absent key reads as false.
     */
    fun initializeForShutdown(context: Context, forceClearGraph: Boolean) {
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY, forceClearGraph).commit()
    }

    fun isInitializedForShutdown(context: Context): Boolean =
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY, false)
}
