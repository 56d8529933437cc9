/*
 * Suspends while forwarding a feeding id string unchanged to AppController.deleteFeeding.
 */
package com.bravatec.babyfeeding.ui

suspend fun deleteFeedingAction(controller: AppController, id: String) {
    controller.deleteFeeding(id)
}
