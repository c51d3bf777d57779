/*
 * Routes each Logger call through one private log method that filters by level, prefixes the tag
 * and picks the matching android.util.Log call.
 */
package com.linkedin.audiencenetwork.core.logging

import android.util.Log

/**
 * [Logger] over android.util.Log: drops messages below [logcatLoggingLevel] and puts [prefixTag]
 * before each tag.
 */
internal class LogcatLogger(
    private val logcatLoggingLevel: LogcatLoggingLevel,
    private val prefixTag: String
) : Logger {
    private fun log(level: LogcatLoggingLevel, tag: String, message: () -> String, throwable: Throwable?) {
        // Levels compare by declaration order. With a WARN threshold, DEBUG and INFO return early
        // while WARN and ERROR continue, and a DISABLED threshold stops every call.
        if (logcatLoggingLevel == LogcatLoggingLevel.DISABLED || level < logcatLoggingLevel) return
        val fullTag = prefixTag + tag
        // The message lambda runs only after the filter, so dropped messages are never built.
        val text = message()
        // ERROR takes the else branch; log is only called with the four message levels.
        when (level) {
            LogcatLoggingLevel.DEBUG -> Log.d(fullTag, text, throwable)
            LogcatLoggingLevel.INFO -> Log.i(fullTag, text, throwable)
            LogcatLoggingLevel.WARN -> Log.w(fullTag, text, throwable)
            else -> Log.e(fullTag, text, throwable)
        }
    }

    override fun debug(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.DEBUG, tag, message, throwable)

    override fun info(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.INFO, tag, message, throwable)

    override fun warn(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.WARN, tag, message, throwable)

    override fun error(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.ERROR, tag, message, throwable)
}
