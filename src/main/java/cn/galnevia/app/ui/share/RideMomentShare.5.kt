/*
 * Holds the state helpers and builders behind sharing a ride card. Small getters and setters read
 * and write Compose MutableState holders for the share mode, the max and elevation toggles, and
 * the share sheet's visibility. One path either shares the card at once or shows a bottom sheet of
 * share targets, and closing the sheet hides it before calling the caller's callback. The link
 * builders make titles for live and saved rides, and they choose a public route link only for
 * approved published tracks.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun currentShareMode(state: MutableState<ShareMode>): ShareMode {
    return state.value
}

/**
 * These accessors only wrap .value, so a read during composition makes the caller recompose when
 * the toggle changes.
 */
fun withMaxShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setWithMaxShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun withElevationShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setWithElevationShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun shareSheetVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShareSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Without WeChat and without a forced sheet, share right away; otherwise open the target sheet.
private fun shareOrOpenShareSheet(forceSheet: Boolean, scope: CoroutineScope, state: MutableState<Boolean>, context: Context, layer: GraphicsLayer, scale: Float, system: SystemShare, link: ShareLink, onClose: () -> Unit) {
    // The return is needed because the sheet flag must stay false after a direct share, and
    // onClose is handed to shareCard to run when sharing finishes.
    if (!forceSheet && !WeChatShare.isInstalled()) {
        scope.launch {
            shareCard(context, layer, scale, system, link, onClose)
        }
        return
    }
    setShareSheetVisible(state, true)
}

private fun closeShareSheet(onClose: () -> Unit, state: MutableState<Boolean>) {
    // The flag is cleared before onClose runs, so the sheet is already hidden when the caller
    // reacts.
    setShareSheetVisible(state, false)
    onClose()
}

@Composable
internal fun ScaleToFit(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // remember gives Layout the same policy object on every recomposition.
    val policy = remember { ScaleToFitPolicy }
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = policy
    )
}

/**
 * The sheet state is created with true, which skips the half-open position. The sheet calls
 * onClose both when it is dismissed and when a system share finishes.
 */
@Composable
internal fun ShareTargetSheet(
    link: ShareLink,
    render: suspend () -> Bitmap,
    system: SystemShare,
    showLinkChoice: Boolean,
    onClose: () -> Unit
) = ModalBottomSheet(
            onDismissRequest = onClose,
            sheetState = rememberModalBottomSheetState(true),

    containerColor = AppColors.bg) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The column scrolls only in landscape, where the sheet has less height. The 34dp bottom
    // padding keeps the actions clear of the screen edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isLandscape()) Modifier.verticalScroll(scrollState) else Modifier)
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 34.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "分享到",
            color = AppColors.sub,
            style = WtType.caption
        )
        ShareActions(
            link = link,
            render = render,
            system = system,
            showLinkChoices = showLinkChoice,
            onSystemDone = onClose,
            extraContent = {
                ShareMoreAction(
                    scope = scope,
                    render = render,
                    context = context
                )
            },
            moreLabel = "更多方式"
        )
    }
}

/**
 * A riding card puts only the distance ridden so far into clipTitle, while a saved card also adds
 * the duration.
 */
fun linkTitle(d: RideCardData): String =
    when (d.kind) {
        RideCardKind.RIDING -> ShareLink.clipTitle("骑行中 · 已骑 ${Fmt.rideKm(d.distanceM)} · 野径")
        RideCardKind.SAVED -> savedLinkTitle(d.title, d.distanceM, d.durationS)
    }

internal fun savedLinkTitle(title: String, distanceM: Int, durationS: Int): String {
    val tail =
        " · ${Fmt.rideKm(distanceM)} · ${ShareLink.titleDuration(durationS)}"
    // The title is trimmed, and the distance and duration tail is passed to fitTitle separately.
    return ShareLink.fitTitle(title.trim(), tail)
}

fun trackShareLink(t: RecordedTrack, auditStatus: String?): ShareLink {
    val publishedRouteId = t.publishedRouteId
    // Both checks must pass. For example, status "pending", or "approved" with a blank id, falls
    // through to the landing link.
    if (auditStatus == "approved" && !publishedRouteId.isNullOrBlank()) {
        // A null or blank published title falls back to the track title, and a null published
        // distance falls back to the recorded one.
        val title = t.publishedTitle?.takeIf { it.isNotBlank() } ?: t.title
        val distanceM = t.publishedDistanceM ?: t.distanceM
        return ShareLink(
            "https://share.example/r/$publishedRouteId" +
                "?i=" + ProfileStore.inviteCode,
            ShareLink.fitTitle(title.trim(), ""),
            "${Fmt.km(distanceM)} · 野径摩旅路线,点开看路线图"
        )
    }
    // The landing link uses the local title, distance and duration, never the published values.
    return ShareLink.landing(savedLinkTitle(t.title, t.distanceM, t.durationS))
}
