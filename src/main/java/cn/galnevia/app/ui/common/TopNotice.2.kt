/*
 * Shows one notice at the top of the screen in a popup, driven by the state in TopNotice. If
 * TopNotice has an action, it shows a message and a tappable pill, and stamps the action with the
 * time it first appears. Otherwise it shows plain text, then hands that text to TopNotice.consume
 * after 2500 ms. The action branch ignores `hidden`.
 */
package cn.galnevia.app.ui.common

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.delay

@Composable
fun TopNoticeHost(hidden: Boolean = false) {
    // A non-null action takes precedence, so pending text is not shown while an action notice is
    // present.
    when (val action = TopNotice.action) {
        null -> {
            val text = TopNotice.text ?: return
            // Returning before LaunchedEffect means no timer runs while hidden, so the 2500 ms
            // countdown only counts time the text is on screen.
            if (hidden) return
            // Keyed on the text, so a new text cancels the old timer and starts a fresh 2500 ms.
            // For example, if the text changes at 2000 ms, the old text is never passed to consume
            // from this effect.
            LaunchedEffect(text) {
                delay(2500)
                TopNotice.consume(text)
            }
            Popup(alignment = Alignment.TopCenter) {
                Surface(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = AppColors.ink,
                ) {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = AppColors.card,
                        fontSize = 14.sp,
                    )
                }
            }
        }
        else -> {
            // 首次显示时记录单调时钟时间。
            LaunchedEffect(action) {
                // Zero serves as the "not yet shown" marker, so a relaunch with the same action
                // object keeps the first timestamp.
                if (action.visibleAtMs == 0L) action.visibleAtMs = SystemClock.elapsedRealtime()
            }
            Popup(alignment = Alignment.TopCenter) {
                Surface(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = AppColors.ink,
                ) {
                    Row(
                        modifier = Modifier.padding(start = 16.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // With weight and fill = false, a long message wraps so the pill keeps its
                        // room, while a short message does not stretch the row.
                        Text(
                            action.text,
                            modifier = Modifier.weight(1f, fill = false),
                            color = AppColors.card,
                            fontSize = 14.sp,
                        )
                        // The background comes before clickable and padding, so both the tint and
                        // the touch area cover the padded pill. A corner size of 50 percent gives
                        // it a capsule shape.
                        Text(
                            action.actionTitle,
                            modifier = Modifier
                                .background(AppColors.card.copy(alpha = 0.18f), RoundedCornerShape(50))
                                .clickable { action.onAction() }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = AppColors.card,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
