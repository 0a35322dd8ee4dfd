package com.obmeren.obd.data.network

/**
 * The outcome of one call to the payment backend.
 */
sealed class HttpResult<out T> {
    /** HTTP 2xx with a parsed body. */
    class Success<out T>(val data: T) : HttpResult<T>()

    /** The backend answered with another HTTP status (422: the purchase is already owned). */
    class UnSuccess(val code: Int, val message: String?) : HttpResult<Nothing>()

    /** No answer (network failure) or an unreadable one. */
    class Error(val exception: Exception) : HttpResult<Nothing>()
}
