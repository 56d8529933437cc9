/*
 * Binds one feeding entry to its edit callback as a no-argument action.
 */
package com.bravatec.babyfeeding.ui

internal class FeedingEditAction(
    private val onEditFeeding: (TimelineEntry.Feeding) -> Unit,
    private val entry: TimelineEntry.Feeding,
) : () -> Unit {
    override fun invoke() {
        onEditFeeding(entry)
    }
}
