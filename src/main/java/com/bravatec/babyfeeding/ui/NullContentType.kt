/*
 * A content-type function that gives null for every timeline entry.
 */
package com.bravatec.babyfeeding.ui

private object NullContentType : (TimelineEntry) -> Any? {
    override fun invoke(entry: TimelineEntry): Any? = null
}
