/*
 * Root Compose screen for the app. It collects the controller's UI state and the sync engine's
 * state, and shows the auth screen until a sync session exists. After that it shows a scaffold
 * whose bottom bar switches between the today, history and settings screens. Three local state
 * values are shared across the screens and the single dialog slot: a per-second clock `now`, the
 * open `dialog` and the `refreshing` flag. User callbacks launch suspend actions on the
 * composition's coroutine scope, and controller errors surface as snackbars that are cleared once
 * shown.
 */
package com.bravatec.babyfeeding.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bravatec.babyfeeding.sync.ConnectionState
import com.bravatec.babyfeeding.ui.theme.BabyFeedingTheme
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BabyFeedingApp(runtime: AppRuntime) {
    val controller = runtime.controller
    val uiState by controller.state.collectAsStateWithLifecycle()
    val syncState by runtime.syncEngine.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared by TodayScreen, HistoryScreen and the dialog host, so all three see the same instant;
    // it is written by the ticking effect and by the backfill callback.
    var now by remember { mutableStateOf(Clock.System.now()) }
    // Holds at most one dialog at a time, and null means none is shown. Every dialog callback
    // below sets it back to null before launching its action, so the dialog closes at once even
    // while the suspend work is still running.
    var dialog by remember { mutableStateOf<AppDialog?>(null) }
    // Guards onRefresh, so a second pull while a refresh is in flight launches nothing.
    var refreshing by remember { mutableStateOf(false) }

    // The Unit key makes initialize run once when this composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { runtime.initialize() }
    // Tick the clock once per second; restarts whenever the active feeding changes.
    LaunchedEffect(uiState.activeFeeding?.id) {
        // The loop only ends when the effect is cancelled, either because the key changes or
        // because the app leaves composition.
        while (true) {
            now = Clock.System.now()
            delay(1_000)
        }
    }
    // Keyed on the message text. showSnackbar suspends until the snackbar goes away, and only then
    // is the error cleared. If a different message arrives first, this effect is cancelled and
    // restarted, so clearError is not reached for the earlier one.
    LaunchedEffect(uiState.errorMessage) {
        val message = uiState.errorMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        controller.clearError()
    }

    BabyFeedingTheme {
        // The dialog block at the end sits outside this theme lambda, so the early return below
        // skips only the scaffold, not an open dialog.
        if (syncState.session == null) {
            AuthScreen(
                defaultDeviceName = runtime.defaultDeviceName,
                busy = syncState.connection == ConnectionState.CONNECTING,
                serverError = syncState.lastError,
                onJoin = { passcode -> joinSession(runtime, passcode) },
                onClaim = { nickname, passcode -> claimChild(runtime, nickname, passcode) },
            )
            return@BabyFeedingTheme
        }
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // Iterates the enum in declaration order, so the bar's item order follows
                    // AppTab's order.
                    AppTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = uiState.selectedTab == tab,
                            onClick = { controller.selectTab(tab) },
                            icon = {
                                Icon(
                                    when (tab) {
                                        AppTab.TODAY -> Icons.Outlined.Today
                                        AppTab.HISTORY -> Icons.Outlined.History
                                        AppTab.SETTINGS -> Icons.Outlined.Settings
                                    },
                                    contentDescription = null,
                                )
                            },
                            label = {
                                Text(
                                    when (tab) {
                                        AppTab.TODAY -> "今天"
                                        AppTab.HISTORY -> "历史"
                                        AppTab.SETTINGS -> "设置"
                                    },
                                )
                            },
                        )
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { paddingValues ->
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                when (uiState.selectedTab) {
                    // onFinishFeeding opens its dialog only when an active feeding exists, and it
                    // captures that feeding. onBackfillFeeding resets `now` first, so the backfill
                    // dialog starts from the current instant rather than one up to a second old.
                    AppTab.TODAY -> TodayScreen(
                        state = uiState,
                        syncState = syncState,
                        currentInstant = now,
                        onStartFeeding = { scope.launch { controller.startFeeding() } },
                        onFinishFeeding = { uiState.activeFeeding?.let { dialog = AppDialog.FinishFeeding(it) } },
                        onRecordDiaper = { scope.launch { recordDiaper(controller) } },
                        onBackfillFeeding = {
                            now = Clock.System.now()
                            dialog = AppDialog.BackfillFeeding
                        },
                        onEditFeeding = { dialog = AppDialog.EditFeeding(it.record) },
                        onEditDiaper = { dialog = AppDialog.EditDiaper(it.record) },
                        isRefreshing = refreshing,
                        onRefresh = {
                            if (!refreshing) {
                                // The finally block resets refreshing even when refreshing throws or
                                // the scope is cancelled, so the pull indicator cannot stay stuck
                                // on.
                                scope.launch {
                                    refreshing = true
                                    try {
                                        runtime.refreshFromServer()
                                    } finally {
                                        refreshing = false
                                    }
                                }
                            }
                        },
                    )
                    AppTab.HISTORY -> HistoryScreen(
                        state = uiState,
                        currentInstant = now,
                        onEditFeeding = { dialog = AppDialog.EditFeeding(it.record) },
                        onEditDiaper = { dialog = AppDialog.EditDiaper(it.record) },
                    )
                    // orEmpty turns a missing session, nickname or passcode into empty text for
                    // the settings screen.
                    AppTab.SETTINGS -> SettingsScreen(
                        settings = uiState.settings,
                        childNickname = syncState.session?.childNickname.orEmpty(),
                        passcode = syncState.session?.passcode.orEmpty(),
                        onSaveSettings = { scope.launch { controller.updateSettings(it) } },
                        onToggleNotifications = { scope.launch { setNotificationsEnabled(controller, it) } },
                        onSyncNow = { scope.launch { runtime.refreshFromServer() } },
                        onLogout = { scope.launch { logout(runtime) } },
                    )
                }
            }
        }
    }
    // The default volume is recomputed from the current feedings on each recomposition. Deleting
    // by record and deleting by id both end in deleteFeedingAction, the first passing record.id.
    dialog?.let { current ->
        AppDialogHost(
            dialog = current,
            now = now,
            defaultFeedingVolumeMl = defaultFeedingVolumeMl(uiState.feedings),
            onDismiss = { dialog = null },
            onFeedingVolumeSelected = { volume ->
                dialog = null
                scope.launch { finishFeeding(controller, volume) }
            },
            onFeedingSave = { record ->
                dialog = null
                scope.launch { updateFeedingAction(controller, record) }
            },
            onFeedingAdd = { record ->
                dialog = null
                scope.launch { addFeedingAction(controller, record) }
            },
            onFeedingDelete = { record ->
                dialog = null
                scope.launch { deleteFeedingAction(controller, record.id) }
            },
            onFeedingDeleteById = { id ->
                dialog = null
                scope.launch { deleteFeedingAction(controller, id) }
            },
            onDiaperSave = { record ->
                dialog = null
                scope.launch { updateDiaperAction(controller, record) }
            },
            onDiaperDeleteById = { id ->
                dialog = null
                scope.launch { deleteDiaperAction(controller, id) }
            },
        )
    }
}
