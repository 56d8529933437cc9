/*
 * Hands the whole settings object to the controller and returns its result.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.AppSettings

suspend fun updateSettings(controller: AppController, settings: AppSettings) =
    controller.updateSettings(settings)
