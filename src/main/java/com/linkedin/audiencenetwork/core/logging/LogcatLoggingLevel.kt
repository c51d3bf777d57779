/*
 * Order matters: LogcatLogger compares levels by declaration order.
 */
package com.linkedin.audiencenetwork.core.logging

/**
 * The lowest level that reaches logcat; [DISABLED] logs nothing.
 */
enum class LogcatLoggingLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    DISABLED
}
