package com.bravatec.babyfeeding.ui

/**
 * Private, so only code in this file can refer to these modes.
 */
private enum class AuthMode {
    JOIN,
    CREATE,
}
