/*
 * Starts a feeding through the controller, suspending until that call returns.
 */
package com.bravatec.babyfeeding.ui

suspend fun startFeeding(controller: AppController) = controller.startFeeding()
