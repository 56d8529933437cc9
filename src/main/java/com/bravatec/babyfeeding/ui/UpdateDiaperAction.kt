/*
 * Suspends while passing a diaper record unchanged to AppController.updateDiaper, returning
 * nothing.
 */
package com.bravatec.babyfeeding.ui

import com.bravatec.babyfeeding.domain.DiaperRecord

suspend fun updateDiaperAction(controller: AppController, record: DiaperRecord) {
    controller.updateDiaper(record)
}
