/*
 * Names the two authentication modes the UI can choose between.
 */
package com.bravatec.babyfeeding.ui

enum class AuthMode {
    JOIN,
    CREATE,
}
