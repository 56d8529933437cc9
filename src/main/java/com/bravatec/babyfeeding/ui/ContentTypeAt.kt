/*
 * Adapts a per-entry content-type function into a lookup by index into a fixed entry list.
 */
package com.bravatec.babyfeeding.ui

private class ContentTypeAt(
    private val contentType: (TimelineEntry) -> Any?,
    private val items: List<TimelineEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
