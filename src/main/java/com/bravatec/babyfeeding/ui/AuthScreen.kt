/*
 * Renders a sign-in screen that submits either a passphrase alone (join) or a baby nickname plus
 * passphrase (create). Mode, field values, a local error and tap-tracking values live in
 * remembered Compose state. Pressing the button validates locally, then runs the matching suspend
 * callback in the composition's coroutine scope. An invisible corner area counts quick taps to
 * switch modes. A back arrow shown only in create mode returns to join.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bravatec.babyfeeding.ui.theme.DeepTeal
import kotlin.time.Clock
import kotlinx.coroutines.launch

/**
 * Maximum gap in milliseconds between one secret tap and the next for the count to keep growing.
 * Each tap is compared with the previous tap, not the first, so three taps spaced 1400 ms apart
 * still count.
 */
private const val TRIPLE_TAP_WINDOW_MS = 1500L

@Composable
fun AuthScreen(
    defaultDeviceName: String,
    busy: Boolean,
    serverError: String?,
    onJoin: suspend (String) -> Unit,
    onClaim: suspend (String, String) -> Unit
) {
    // Starts in JOIN. Create mode is reachable only through the hidden tap area.
    var mode by remember { mutableStateOf(AuthMode.JOIN) }
    var nickname by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    var tapCount by remember { mutableStateOf(0) }
    // Starting at 0 means the first tap always resets the count to 1, since the current epoch time
    // is far beyond the window.
    var lastTapMs by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    val secretTapInteractionSource = remember { MutableInteractionSource() }

    // Despite its name, this toggles the mode, so from CREATE it goes back to JOIN. Clearing the
    // local error keeps a message from the previous mode from lingering.
    fun revealUpgradeEntry() {
        mode = if (mode == AuthMode.CREATE) AuthMode.JOIN else AuthMode.CREATE
        localError = null
    }

    // Three taps within the window on the hidden corner area toggle between join and create mode.
    fun handleSecretTap() {
        val now = Clock.System.now().toEpochMilliseconds()
        // Example: taps at 0, 1000 and 2200 ms give counts 1, 2 and 3 because each gap is at most
        // 1500. Taps at 0 and 2000 ms give 1 and then 1 again.
        tapCount = if (now - lastTapMs <= TRIPLE_TAP_WINDOW_MS) tapCount + 1 else 1
        lastTapMs = now
        if (tapCount >= 3) {
            // Resetting before toggling means a fourth tap starts a fresh sequence instead of
            // toggling again.
            tapCount = 0
            revealUpgradeEntry()
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Column(
                    Modifier.align(Alignment.CenterHorizontally),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Outlined.ChildCare, null, tint = DeepTeal)
                    Text("宝贝喂养", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 12.dp))
                }
                Text(
                    defaultDeviceName,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Input is capped at 40 characters. The nickname value is kept in state even while
                // the field is hidden in join mode.
                if (mode == AuthMode.CREATE) OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it.take(40); localError = null },
                    modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
                    label = { Text("宝宝昵称") },
                    singleLine = true
                )
                // Every edit trims and truncates to 64, so leading or trailing spaces never stay
                // in the field, while inner spaces do. Editing also clears the local error.
                OutlinedTextField(
                    code,
                    { code = it.trim().take(64); localError = null },
                    modifier = Modifier.fillMaxWidth().padding(top = if (mode == AuthMode.CREATE) 12.dp else 28.dp),
                    label = { Text("口令") },
                    supportingText = { Text("6 到 64 个字符") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                // A local validation or callback error takes precedence. The server error shows
                // only when there is no local message.
                val visibleError = localError ?: serverError
                if (visibleError != null) Text(visibleError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 10.dp))
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = {
                        val trimmedCode = code.trim()
                        if (trimmedCode.length !in 6..64) {
                            localError = "口令需要 6 到 64 个字符"
                        } else if (mode == AuthMode.CREATE && nickname.isBlank()) {
                            localError = "请输入宝宝昵称"
                        } else {
                            // The scope comes from rememberCoroutineScope, so this work is
                            // cancelled if the screen leaves composition.
                            scope.launch {
                                try {
                                    // Join passes only the code. Claim passes the trimmed nickname
                                    // first, then the code.
                                    if (mode == AuthMode.JOIN) onJoin(trimmedCode) else onClaim(nickname.trim(), trimmedCode)
                                } catch (error: Throwable) {
                                    // Anything the callback throws is shown under the fields, with
                                    // a generic message when the exception carries none.
                                    localError = error.message ?: "登录失败"
                                }
                            }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DeepTeal)
                ) { Text(if (mode == AuthMode.JOIN) "加入" else "创建", fontWeight = FontWeight.Bold) }
            }
            // Sets JOIN directly rather than toggling, so it always lands in join mode.
            if (mode == AuthMode.CREATE) IconButton({ mode = AuthMode.JOIN; localError = null }, Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 16.dp)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回")
            }
            // Drawn after the column so it sits on top in the top-end corner. Passing a null
            // indication gives no ripple, leaving the 88dp tap target invisible.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 8.dp)
                    .size(88.dp)
                    .clickable(interactionSource = secretTapInteractionSource, indication = null) { handleSecretTap() }
            )
        }
    }
}
