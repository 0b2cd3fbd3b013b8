/*
 * Carries either a parsed value or a failure code, a Persian message and an HTTP status.
 */
package com.raldavia.malyaar.net

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    data class Fail(val code: String, val messageFa: String, val httpCode: Int = 0) : ApiResult<Nothing>()
}
