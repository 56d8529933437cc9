/*
 * Suspends while forwarding a diaper id string unchanged to AppController.deleteDiaper.
 */
package com.bravatec.babyfeeding.ui

suspend fun deleteDiaperAction(controller: AppController, id: String) {
    controller.deleteDiaper(id)
}
