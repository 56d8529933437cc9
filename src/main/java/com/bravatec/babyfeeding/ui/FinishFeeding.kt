/*
 * Passes the given volume straight to the controller's finishFeeding, suspending until it returns.
 */
package com.bravatec.babyfeeding.ui

suspend fun finishFeeding(controller: AppController, volume: Int) = controller.finishFeeding(volume)
