/*
 * Represents a call outcome as either a value or an error message.
 */
package net.ralsavio.getprint.models

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /**
     * Being an ApiResult<Nothing>, one Error fits any expected result type through the out
     * variance.
     */
    data class Error(val message: String) : ApiResult<Nothing>()
}
