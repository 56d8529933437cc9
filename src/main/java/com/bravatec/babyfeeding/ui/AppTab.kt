/*
 * The three top-level tabs of the app, in declaration order.
 */
package com.bravatec.babyfeeding.ui

enum class AppTab { TODAY, HISTORY, SETTINGS }
