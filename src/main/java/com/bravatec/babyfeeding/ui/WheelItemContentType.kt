package com.bravatec.babyfeeding.ui

internal class WheelItemContentType(private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index throws, as the key lambda does.
        items[index]
        // All wheel items share the default content type.
        return null
    }
}
