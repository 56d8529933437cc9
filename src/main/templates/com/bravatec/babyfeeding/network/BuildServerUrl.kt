/*
 * Exposes the server base URL as a compile-time constant, so annotations can use it too.
 */
package com.bravatec.babyfeeding.network

const val CONFIGURED_SERVER_BASE_URL = "https://app-server.example"
