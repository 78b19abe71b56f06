/*
 * Renders the body of a badge-unlock dialog: a count heading, a row of badge covers that fade and
 * scale in, their titles, an optional overflow note and a confirm button. `badges` is the full
 * unlocked list, while `shown` is the subset actually drawn. The caller owns `appeared`: while it
 * is false the covers stay shrunk and invisible, and setting it to true starts their staggered
 * entry. The confirm button only forwards to `onClose`.
 */
package cn.galnevia.app.ui.me

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors

// 弹窗本体：标题、徽章封面行、徽章名称与收下按钮。
private class BadgeUnlockDialogContent(
    private val badges: List<Badge>,
    private val shown: List<Badge>,
    private val onClose: () -> Unit,
    private val appeared: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("恭喜解锁 ${badges.size} 枚徽章",
                color = AppColors.ink, fontSize = 19.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(22.dp))
            // 封面逐个登场（延迟 i * 80ms）；居中一枚最大。
            BoxWithConstraints {
                val gap = 12.dp
                val sideRatio = 0.72f
                // 中心全尺寸、两侧缩小的横行总基数 = N-1 个缩放格 + 中心 1 格，便于按可用宽度收进同一行。
                val baseUnits = (shown.size - 1) * sideRatio + 1f
                // The size is capped at 116dp, otherwise the width left after the gaps is split
                // across the weighted units. For 3 badges in 300dp: baseUnits = 2 × 0.72 + 1 =
                // 2.44, and (300 − 24) / 2.44 ≈ 113dp for the centre. Each side cover is then
                // about 81dp, so the row fills the 300dp.
                val size = minOf(116.dp, (maxWidth - gap * (shown.size - 1)) / baseUnits)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    shown.forEachIndexed { i, b ->
                        val center = shown.size == 1 || i == shown.size / 2
                        // Each cover starts 80ms after the previous one. With 3 covers, the last
                        // starts at 160ms and settles at 480ms.
                        val delay = i * 80
                        // The labels carry the index so that each cover's animations stay distinct
                        // when inspected.
                        val scaleF by animateFloatAsState(
                            if (appeared.value) 1f else 0.6f, tween(320, delay),
                            label = "badge$i")
                        val alphaF by animateFloatAsState(
                            if (appeared.value) 1f else 0f, tween(320, delay),
                            label = "badgeAlpha$i")
                        BadgeArt(b, if (center) size else size * sideRatio,
                            Modifier.scale(scaleF).alpha(alphaF))
                    }
                }
            }
            Spacer(Modifier.size(18.dp))
            Text(shown.joinToString(" · ") { it.title },
                color = AppColors.ink, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            // The note appears only when some unlocked badges were left out of the row. For
            // example, 5 unlocked and 3 shown gives the number 2.
            if (badges.size > shown.size) {
                Spacer(Modifier.size(4.dp))
                Text("另有 ${badges.size - shown.size} 枚已收入成就墙",
                    color = AppColors.sub, fontSize = 11.sp)
            }
            Spacer(Modifier.size(22.dp))
            WildPrimaryButton("收下", onClose)
        }
    }
}
