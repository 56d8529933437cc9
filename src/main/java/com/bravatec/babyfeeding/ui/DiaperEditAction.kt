/*
 * Binds one diaper entry to its edit callback as a no-argument action.
 */
package com.bravatec.babyfeeding.ui

internal class DiaperEditAction(
    private val onEditDiaper: (TimelineEntry.Diaper) -> Unit,
    private val entry: TimelineEntry.Diaper,
) : () -> Unit {
    override fun invoke() {
        onEditDiaper(entry)
    }
}
