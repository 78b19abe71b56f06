/*
 * Renders an off-road track import draft as one screen: a map, an editable card, a surface check
 * section, stats, an optional brief, an elevation chart and a pinned bottom bar, plus delete and
 * save-failure dialogs. The caller owns the draft, and every edit or check result goes back
 * through onDraftChange. An effect keyed on login state and a retry counter asks ImportCheckPolicy
 * what to do, and may call the surface-check API and merge the result into the newest draft. When
 * the page leaves composition, the newest draft is written back to the store if an identity is
 * found for it. Elevation is computed on Dispatchers.Default each time the polyline changes.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.StatStrip
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.wtCardShape
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.ElevationProfileView
import cn.galnevia.app.ui.tracks.TrackMapView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun OffroadImportPage(
    draft: OffroadImport,
    onDraftChange: (OffroadImport) -> Unit,
    title: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    onAfterSave: () -> Unit,
    onOpenRoute: () -> Unit,
    onNeedLogin: () -> Unit,
    api: OffroadApi,
    asksLogin: Boolean,
) {
    val context = LocalContext.current
    // Remembered without keys, so one store instance is kept for the life of this composition.
    val store = remember { OffroadImportStore.of(context) }
    // Recomputed on every recomposition from the store's items; it decides whether the delete
    // action shows and is passed to the bottom bar.
    val inStore = store.items.any { it.id == draft.id }
    val focusManager = LocalFocusManager.current
    var showDelete by remember { mutableStateOf(false) }
    // Kept as a state object as well as a delegate so the bottom bar can raise it and the dialog
    // at the end of this function reads it.
    val saveFailedState = remember { mutableStateOf(false) }
    var saveFailed by saveFailedState
    var savedHint by remember { mutableStateOf(false) }
    var checkState by remember { mutableStateOf<SurfaceCheckState>(SurfaceCheckState.Idle) }
    var attempt by remember { mutableIntStateOf(0) }
    // Saveable, so onNeedLogin is fired at most once even when the screen is recreated from saved
    // state.
    var askedLogin by rememberSaveable { mutableStateOf(false) }
    val showReplicateState = remember { mutableStateOf(false) }
    var showReplicate by showReplicateState
    var selectedPlan by remember { mutableStateOf<SegmentPlan?>(null) }
    val loggedIn = ProfileStore.isLoggedIn()
    // While this is null the elevation card is not drawn; the producer restarts only when the
    // polyline changes.
    val elevation by produceState<ElevationProfile?>(null, draft.polyline) {
        value = withContext(Dispatchers.Default) { offroadElevationProfile(draft) }
    }
    // 最新草稿，供页面销毁时和异步检查结束后读取
    val latest = rememberUpdatedState(draft)
    // Keyed on Unit, so it is set up once; onDispose reads latest.value because the draft captured
    // at first composition would be stale by then.
    DisposableEffect(Unit) {
        onDispose {
            val identity = OffroadImportIdentity.storedDraft(latest.value)
            if (identity != null) store.update(identity) { it.copyEdit(latest.value) }
        }
    }
    // Draft edits do not restart this effect; only a login change or a retry bump of attempt does,
    // and both read the current draft through latest.
    LaunchedEffect(loggedIn, attempt) {
        when (ImportCheckPolicy.of(latest.value, store.contains(latest.value.id), loggedIn)) {
            ImportCheckPolicy.None -> checkState = SurfaceCheckState.Idle
            ImportCheckPolicy.WaitLogin -> checkState = SurfaceCheckState.NeedLogin
            ImportCheckPolicy.AskLogin -> {
                checkState = SurfaceCheckState.NeedLogin
                // The prompt needs the caller to allow it and must not have been shown yet, so a
                // rerun caused by a retry does not reopen login.
                if (asksLogin && !askedLogin) {
                    askedLogin = true
                    onNeedLogin()
                }
            }
            ImportCheckPolicy.Check -> {
                checkState = SurfaceCheckState.Checking
                try {
                    val cur = latest.value
                    // The request is built from a snapshot, but the result is merged onto
                    // latest.value, which may have changed while this call was suspended, so edits
                    // made during the check are kept.
                    val fetched = api.checkImport(cur.polyline, cur.title, cur.durationS)
                    // 以最新草稿为底合并检查结果
                    val updated = latest.value.applyCheck(fetched, System.currentTimeMillis())
                    onDraftChange(updated)
                    checkState = SurfaceCheckState.Idle
                    // 已存行程同步缓存一份检查结果
                    if (store.contains(updated.id)) store.update(updated.id) { it.copyCheck(updated) }
                } catch (error: Exception) {
                    // Rethrown so a key change or leaving the screen cancels the coroutine instead
                    // of showing as a check failure.
                    if (error is CancellationException) throw error
                    checkState = SurfaceCheckState.ofFailure(error)
                }
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(AppColors.bg)) {
            // Backing out through the header goes through saveAndBack with the current draft
            // rather than calling onBack directly.
            val onSaveAndBack = { saveAndBack(onBack, draft, onDraftChange, store) }
            // The delete action appears only for drafts already in the store.
            val headerActions: (@Composable () -> Unit)? = if (inStore) {
                { OffroadImportDeleteAction { showDelete = true } }
            } else null
            ScreenHeader(title, onSaveAndBack, action = headerActions)
            val scrollState = rememberScrollState()
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rebuilt only when the polyline changes, not on other edits such as the title.
                val points = remember(draft.polyline) { OffroadStats.trackPoints(draft.points, draft.ele) }
                TrackMapView(points, Modifier.fillMaxWidth().height(240.dp).clip(wtCardShape))
                WtCard {
                    offroadImportCardContent(draft, focusManager, onDraftChange, store) {
                        savedHint = true
                    }
                }
                WtCard {
                    Text("路面", color = AppColors.sub, style = WtType.caption)
                    Spacer(Modifier.size(8.dp))
                    if (draft.checked) {
                        // 统一 32dp 高
                        Box(Modifier.heightIn(min = 32.dp), contentAlignment = Alignment.CenterStart) {
                            // A missing unpaved share is shown as 0.
                            ImportSurfaceLine(draft.surface, draft.unpavedPct ?: 0)
                        }
                        // The hint card appears only when the track is not paved.
                        draft.hint?.takeIf { !draft.isPaved }?.let { hint ->
                            Spacer(Modifier.size(8.dp))
                            ImportHintCard(hint)
                        }
                    } else {
                        // Retrying bumps attempt, which relaunches the check effect above.
                        SurfaceCheckRow(checkState, { attempt++ }, onNeedLogin)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    StatStrip(offroadStatItems(draft))
                    // The empty let returns Unit, so the note shows only when maxEleM is null.
                    draft.maxEleM?.let {} ?: Text("文件里没有海拔数据", color = AppColors.sub, style = WtType.caption)
                }
                if (draft.checked) {
                    // The brief is shown only after a check and only when briefText is present.
                    draft.briefText?.let { ImportBriefCard(it, draft.aiNote) }
                }
                elevation?.let { profile ->
                    WtCard {
                        Text("海拔", color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.size(8.dp))
                        ElevationProfileView(profile)
                    }
                }
            }
            PinnedBottomBar(scrollState) {
                // Both state objects are handed over so the bar itself can open the replicate
                // sheet or raise the save-failure dialog.
                offroadBottomBar(draft, inStore, onDraftChange, store, onOpenRoute, onAfterSave, showReplicateState, saveFailedState)
            }
        }
        // Picking a plan stores it in selectedPlan, which starts NaviLauncher; the launcher's
        // callback clears the plan again.
        ImportReplicateHost(draft, showReplicate, { showReplicate = false }, { selectedPlan = it })
        selectedPlan?.let { plan ->
            NaviLauncher(plan) { selectedPlan = null }
        }
    }
    // Confirming closes the dialog, removes the draft from the store by id, and then calls
    // onDeleted.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton({
                    showDelete = false
                    store.delete(draft.id)
                    onDeleted()
                }) { Text("删除", color = AppColors.danger) }
            },
            dismissButton = { TextButton({ showDelete = false }) { Text("取消") } },
            title = { Text("删除这条野行程？") },
            text = { Text("仅从本机移除，不影响已有记录。") },
        )
    }
    // Raised through saveFailedState by the bottom bar; dismissing only clears the flag and does
    // not retry the save.
    if (saveFailed) {
        AlertDialog(
            onDismissRequest = { saveFailed = false },
            confirmButton = { TextButton({ saveFailed = false }) { Text("知道了") } },
            title = { Text("保存失败") },
            text = { Text("本机存储失败，这一次没有保存成功。请再试一次。") },
        )
    }
}
