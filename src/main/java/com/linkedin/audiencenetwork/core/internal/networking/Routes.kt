/*
 * Holds the host name that the SDK's requests are built against.
 */
package com.linkedin.audiencenetwork.core.internal.networking

internal object Routes {
    /**
     * The API host. Tests map it to this machine through the JVM hosts file.
     */
    const val LINKEDIN_HOST = "www.linkedin.com"
}
