package com.linkedin.audiencenetwork.stubs

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the paused main Looper until [done] is true (the test thread is Robolectric's main thread). */
fun idleMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    val looper = shadowOf(Looper.getMainLooper())
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting on the main Looper" }
        looper.idle()
        if (!done()) Thread.sleep(10)
    }
}
