/*
 * Suspends while passing a feeding record unchanged to AppController.updateFeeding, returning
 * nothing.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.FeedingRecord

suspend fun updateFeedingAction(controller: AppController, record: FeedingRecord) {
    controller.updateFeeding(record)
}
