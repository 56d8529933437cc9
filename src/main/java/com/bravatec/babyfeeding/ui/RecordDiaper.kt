/*
 * Records a diaper by delegating to the controller, with no other input.
 */
package com.bravatec.babyfeeding.ui

suspend fun recordDiaper(controller: AppController) = controller.recordDiaper()
