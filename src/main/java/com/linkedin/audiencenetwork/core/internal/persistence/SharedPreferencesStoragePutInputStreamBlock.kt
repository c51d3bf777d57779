package com.linkedin.audiencenetwork.core.internal.persistence

import java.io.InputStream

/**
 * Rewinds the stream to its mark before it is read, as put() does.
 */
internal fun putInputStreamBlock(value: InputStream) = value.reset()
