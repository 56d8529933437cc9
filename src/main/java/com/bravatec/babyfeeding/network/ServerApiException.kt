package com.bravatec.babyfeeding.network

open class ServerApiException(message: String) : Exception(message)
