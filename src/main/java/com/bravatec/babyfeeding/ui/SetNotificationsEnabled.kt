/*
 * Forwards the enabled flag to the controller and returns its result unchanged.
 */
package com.bravatec.babyfeeding.ui

suspend fun setNotificationsEnabled(controller: AppController, enabled: Boolean) =
    controller.setNotificationsEnabled(enabled)
