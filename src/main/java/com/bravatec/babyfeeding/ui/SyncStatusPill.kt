package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravatec.babyfeeding.sync.ConnectionState
import com.bravatec.babyfeeding.sync.SyncState
import com.bravatec.babyfeeding.ui.theme.Amber
import com.bravatec.babyfeeding.ui.theme.Coral
import com.bravatec.babyfeeding.ui.theme.MutedInk
import com.bravatec.babyfeeding.ui.theme.Teal

// Connection state, with the number of writes still waiting in the outbox.
@Composable
fun SyncStatusPill(syncState: SyncState) {
    val (label, color) = when (syncState.connection) {
        ConnectionState.LOGGED_OUT -> "未登录" to MutedInk
        ConnectionState.CONNECTING -> "连接中" to Amber
        ConnectionState.CONNECTED -> "已同步" to Teal
        ConnectionState.OFFLINE -> "离线" to Coral
    }
    Surface(color = color.copy(alpha = 0.14f), shape = RoundedCornerShape(6.dp)) {
        Text(
            text = if (syncState.pendingCount > 0) "$label · 待上传 ${syncState.pendingCount}" else label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
