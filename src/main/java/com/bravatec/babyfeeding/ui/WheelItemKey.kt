/*
 * Turns a key function of index and value into an index-only key lookup.
 */
package com.bravatec.babyfeeding.ui

internal class WheelItemKey(
    val key: (Int, Int) -> Any,
    val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
