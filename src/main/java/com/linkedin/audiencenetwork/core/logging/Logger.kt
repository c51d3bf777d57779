/*
 * Each level has a full form with optional message and throwable. A two-argument default method
 * forwards to it with a null throwable, so implementations such as LogcatLogger override only the
 * full forms.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * Logs SDK messages. Messages are lambdas, so they are only built when they are logged.
 */
interface Logger {
    fun debug(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)

    fun info(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)

    fun warn(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)

    fun error(tag: String, message: () -> String = { "" }, throwable: Throwable? = null)

    // The two-argument forms take a message as a trailing lambda: logger.info(tag) { "..." }.
    fun debug(tag: String, message: () -> String) = debug(tag, message, null)

    fun info(tag: String, message: () -> String) = info(tag, message, null)

    fun warn(tag: String, message: () -> String) = warn(tag, message, null)

    fun error(tag: String, message: () -> String) = error(tag, message, null)
}
