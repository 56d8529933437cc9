/*
 * Suspends while passing a feeding record unchanged to AppController.addFeeding, returning
 * nothing.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.FeedingRecord

suspend fun addFeedingAction(controller: AppController, record: FeedingRecord) {
    controller.addFeeding(record)
}
