/*
 * Carries the HTTP status code alongside the message of a failed call.
 */
package cc.zallarex.zentrale.data

class ApiError(val code: Int, msg: String) : Exception(msg)
