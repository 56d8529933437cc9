/*
 * Adds the HTTP status code to the message of a ServerApiException.
 */
package com.bravatec.babyfeeding.network

class ServerHttpException(
    val statusCode: Int,
    message: String
) : ServerApiException(message)
