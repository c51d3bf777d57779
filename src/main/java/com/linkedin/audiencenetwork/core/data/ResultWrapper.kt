/*
 * An outcome is either a Failure with a message and optional data, or a success carrying nothing.
 */
package com.linkedin.audiencenetwork.core.data

/**
 * The outcome of an SDK operation.
 */
sealed class ResultWrapper<out T> {
    data class Failure(val message: String, val data: String? = null) : ResultWrapper<Nothing>()

    data object SuccessWithoutData : ResultWrapper<Unit>()
}
