/*
 * Shared pieces for rally decision cards: a tinted rounded container, a seconds formatter, and two
 * composable countdown sources. One source reads an ISO deadline through Fmt.secondsUntil every
 * second, the other a SystemClock.elapsedRealtime deadline every 250 ms. DecisionCountdown takes
 * seconds from either source and shows the text and color from decisionLine and decisionLineColor.
 */
package cn.galnevia.app.ui.rally

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import kotlinx.coroutines.delay

@Composable
fun DecisionCardShell(
    color: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is passed to background and border so the outline follows the rounded fill.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.10f), shape)
            .border(1.dp, color.copy(alpha = 0.45f), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * ≥60s 用「N 分 SS 秒」，<60s 用整数秒。
 */
fun decisionClock(seconds: Int): String {
    // Negative input clamps to zero, so 125 gives "2 分 05 秒" and 59 gives "59 秒".
    val safe = seconds.coerceAtLeast(0)
    return if (safe >= 60) {
        "${safe / 60} 分 ${Fmt.num("%02d", safe % 60)} 秒"
    } else {
        "$safe 秒"
    }
}

/**
 * 每秒 tick 的剩余秒数（null 截止时间 → null）。
 */
@Composable
fun rememberSecondsLeft(deadlineIso: String?): Int? {
    // A null deadline returns null and starts no tick loop.
    if (deadlineIso == null) return null
    // Keyed on the deadline, so a new deadline resets the value and restarts the loop; a null from
    // Fmt.secondsUntil counts as 0.
    val sec = remember(deadlineIso) {
        mutableIntStateOf((Fmt.secondsUntil(deadlineIso) ?: 0L).coerceAtLeast(0).toInt())
    }
    // The loop ends only when this effect is cancelled, which is when the key changes or the
    // composable leaves composition.
    LaunchedEffect(deadlineIso) {
        while (true) {
            delay(1000)
            sec.intValue = (Fmt.secondsUntil(deadlineIso) ?: 0L).coerceAtLeast(0).toInt()
        }
    }
    return sec.intValue
}

/** 单调时钟（SystemClock.elapsedRealtime）deadline 的剩余秒数，向上取整，不小于 0。 */
private fun elapsedSecondsLeft(deadlineMs: Long): Int =
    ((deadlineMs - SystemClock.elapsedRealtime() + 999) / 1000)
        .coerceAtLeast(0)
        .toInt()

/** 每 250ms 轮询刷新的剩余秒数。 */
@Composable
fun rememberSecondsLeftElapsed(deadlineMs: Long): Int {
    val seconds = remember(deadlineMs) { mutableIntStateOf(elapsedSecondsLeft(deadlineMs)) }
    LaunchedEffect(deadlineMs) {
        while (true) {
            // Polling four times a second keeps the shown value close to the real second boundary.
            delay(250)
            seconds.intValue = elapsedSecondsLeft(deadlineMs)
        }
    }
    return seconds.intValue
}

/** 决策倒计时文案（null = 不显示）。 */
@Composable
fun DecisionCountdown(kind: DecisionKind, secondsLeft: Int?, ownerActing: Boolean = false) {
    // Nothing is drawn when decisionLine returns null.
    val line = decisionLine(kind, secondsLeft, ownerActing) ?: return
    Text(
        text = line,
        color = decisionLineColor(kind, secondsLeft),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 18.sp,
    )
}
