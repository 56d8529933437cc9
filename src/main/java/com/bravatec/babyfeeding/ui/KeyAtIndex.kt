/*
 * Turns a per-entry key function into a lookup by list index.
 */
package com.bravatec.babyfeeding.ui

private class KeyAtIndex(
    private val key: (TimelineEntry) -> Any,
    private val items: List<TimelineEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
