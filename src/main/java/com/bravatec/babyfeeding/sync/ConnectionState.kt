/*
 * The four states a sync connection can be in, from logged out to offline.
 */
package com.bravatec.babyfeeding.sync

enum class ConnectionState { LOGGED_OUT, CONNECTING, CONNECTED, OFFLINE }
