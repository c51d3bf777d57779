package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Dagger qualifier that tells apart bindings of the same type by [value].
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
