/*
 * Holds reusable composable lambdas that each draw one fixed Chinese label through Material3 Text.
 * Lambdas with a RowScope receiver fit button content slots, and the plain ones fit dialog title,
 * body, label or suffix slots. As object properties, each lambda is built once when the object is
 * first used and is then reused. Many entries repeat the same text, so changing a wording means
 * editing every copy.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the dialogs in Dialogs.kt.
object ComposableSingletonsDialogs {

    /**
     * RowScope receiver lets this fill a button's content slot; 保存 means Save.
     */
    val saveButton1: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    val cancelButton1: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Has no receiver, so it suits a title slot; it reads "End feeding".
     */
    val endFeedingText: @Composable () -> Unit = {
        Text("结束喝奶")
    }

    val drankAmountText: @Composable () -> Unit = {
        Text("喝了多少毫升")
    }

    val fillInHintText: @Composable () -> Unit = {
        Text("填写实际喝掉的奶量")
    }

    /**
     * Unit suffix for an amount field; mlText2 draws the same text, and milliliterText spells the
     * unit out in Chinese.
     */
    val mlText1: @Composable () -> Unit = {
        Text("ml")
    }

    val deleteButton1: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    val cancelButton2: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val deleteRecordText: @Composable () -> Unit = {
        Text("删除这条记录？")
    }

    val cannotUndoText1: @Composable () -> Unit = {
        Text("删除后无法恢复。")
    }

    val milliliterText: @Composable () -> Unit = {
        Text("毫升")
    }

    /**
     * Tells the user that date and time come from pickers and are precise to the minute.
     */
    val pickerHintText: @Composable () -> Unit = {
        Text("日期和时间使用选择器，精确到分钟")
    }

    val mlText2: @Composable () -> Unit = {
        Text("ml")
    }

    val saveButton2: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    // Delete action shown in the theme's error color
    val deleteButton2: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    val cancelButton3: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val confirmButton1: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    val cancelButton4: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // Intentionally renders nothing
    val emptyContent: @Composable () -> Unit = {

    }

    val cancelButton5: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val confirmButton2: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    /**
     * Asks whether to delete this diaper record; cannotUndoText2 warns that deletion cannot be
     * undone.
     */
    val deleteDiaperRecordText: @Composable () -> Unit = {
        Text("删除这条尿不湿记录？")
    }

    val cannotUndoText2: @Composable () -> Unit = {
        Text("删除后无法恢复。")
    }

    val deleteButton3: @Composable RowScope.() -> Unit = {
        Text("删除")
    }

    val cancelButton6: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val diaperDetailText: @Composable () -> Unit = {
        Text("尿不湿详情")
    }

    val noteText: @Composable () -> Unit = {
        Text("备注")
    }

    val saveButton3: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    // Delete action shown in the theme's error color
    val deleteButton4: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Last of seven cancel lambdas in this object that draw identical text.
     */
    val cancelButton7: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
