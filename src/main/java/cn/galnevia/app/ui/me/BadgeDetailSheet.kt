/*
 * Shows a modal bottom sheet for one badge, with its art, title, a status pill, an optional
 * progress bar and a card of meaning and condition text looked up by title in BadgeInfo.
 * BadgeDetailSheet works out the status text and the art styling from badge.earned, need, cur and
 * progress, then lays everything out in one scrolling column. InfoBlock draws each label and value
 * pair inside the card. Closing is handed to the caller through onDismiss, which is passed as the
 * sheet's dismiss request.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 奖章详情：释义 / 获得条件 / 当前进度。数据来自 [BadgeInfo]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BadgeDetailSheet(badge: Badge, onDismiss: () -> Unit) {
    // info is null when no entry matches the title; the unit then falls back to an empty string
    // and the card below is skipped.
    val info = BadgeInfo.of(badge.title)
    // Earned wins over any counts, and only unearned badges with a positive need show counts. For
    // example, cur 3, need 10 and unit "篇" give "进度 3 / 10 篇"; with no unit, trim drops the
    // trailing space, giving "进度 3 / 10".
    val progressLine = when {
        badge.earned -> "已获得"
        badge.need > 0 -> "进度 ${badge.cur} / ${badge.need} ${info?.unit.orEmpty()}".trim()
        else -> "未获得"
    }
    // skipPartiallyExpanded = true makes the sheet open fully at once instead of stopping at half
    // height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = AppColors.bg,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // verticalScroll lets long text scroll inside the sheet, and navigationBarsPadding keeps
        // the bottom content clear of the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both art paths share this modifier, so unearned badges are drawn at half opacity
            // either way.
            val artAlpha: Modifier = Modifier.alpha(if (badge.earned) 1f else 0.5f)
            // A nonzero art is used as a drawable resource id, while 0 means no image and falls
            // back to the drawn BadgeArt.
            if (badge.art != 0) {
                // An unearned image is also turned grayscale by a saturation-0 color matrix, on
                // top of the 0.5 alpha.
                Image(
                    painter = painterResource(badge.art),
                    contentDescription = null,
                    modifier = artAlpha.size(116.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = if (badge.earned) null
                        else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }),
                )
            } else {
                BadgeArt(badge, size = 116.dp, modifier = artAlpha)
            }

            Spacer(Modifier.height(14.dp))
            Text(badge.title, color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(8.dp))
            // RoundedCornerShape(50) means 50 percent corners, giving fully rounded pill ends; the
            // tint is light brand when earned and grey otherwise.
            Box(
                Modifier
                    .background(
                        if (badge.earned) AppColors.brand.copy(alpha = 0.1f) else AppColors.line.copy(alpha = 0.6f),
                        RoundedCornerShape(50),
                    )
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            ) {
                Text(
                    progressLine,
                    color = if (badge.earned) AppColors.brand else AppColors.sub,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // This is the same condition as the counting branch of progressLine, so the bar
            // appears only when the pill shows counts.
            if (!badge.earned && badge.need > 0) {
                Spacer(Modifier.height(12.dp))
                // 进度条
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .height(6.dp)
                        .background(AppColors.line, RoundedCornerShape(3.dp)),
                ) {
                    // The fill fraction is progress clamped to 0.04..1, so progress 0 still shows
                    // a 4% sliver, 0.3 fills 30%, and values above 1 stop at full width.
                    Box(
                        Modifier
                            .fillMaxWidth(badge.progress.coerceIn(0.04f, 1f))
                            .height(6.dp)
                            .background(AppColors.brand.copy(alpha = 0.8f), RoundedCornerShape(3.dp)),
                    )
                }
            }

            // The whole meaning and condition card is left out when BadgeInfo has no entry for
            // this title.
            if (info != null) {
                Spacer(Modifier.height(22.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(AppColors.card, RoundedCornerShape(14.dp))
                        .border(1.dp, AppColors.line, RoundedCornerShape(14.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    InfoBlock("释义", info.meaning)
                    InfoBlock("获得条件", info.condition)
                }
            }
        }
    }
}

/**
 * Draws a small grey label above the body text, left-aligned; the parent's spacedBy(14.dp) sets
 * the gap between consecutive blocks.
 */
@Composable
private fun InfoBlock(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = AppColors.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(value, color = AppColors.ink, fontSize = 14.sp)
    }
}
