/*
 * Draws one row of a numeric wheel picker inside a lazy list. The row reads its value from items
 * by index, is styled as selected when that value equals selectedValue, and on tap animates the
 * shared listState to its own index. The scope and listState passed in must drive the same list
 * that hosts these rows.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WheelItemContent(
    private val items: List<Int>,
    private val selectedValue: Int,
    private val itemHeight: Dp,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items; an out-of-range index throws here.
        val value = items[index]
        val selected = value == selectedValue
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .clickable {
                    // animateScrollToItem suspends, so the click handler launches it in the
                    // supplied scope instead of calling it directly.
                    scope.launch {
                        listState.animateScrollToItem(index)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = value.twoDigits(),
                color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    // Unselected rows dim the variant colour to 68% opacity.
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.68f)
                },
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = if (selected) {
                    MaterialTheme.typography.titleLarge
                } else {
                    MaterialTheme.typography.titleMedium
                },
            )
        }
    }
}
