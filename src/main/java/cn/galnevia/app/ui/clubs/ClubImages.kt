/*
 * Loads a remote image with delayed retries, and shows a timed notice over a box. An error that
 * ClubImageRetry accepts raises a retrying flag. An effect then waits, bumps the attempt counter
 * and clears the flag, and the new counter builds a fresh request that loads again. Notices clear
 * after a fixed pause.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.ClubImageRetry
import cn.galnevia.app.ui.theme.AppColors

import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.network.HttpException
import coil.request.ImageRequest

import kotlinx.coroutines.delay

@Composable
internal fun ClubRemoteImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    // Both states are keyed on model, so a new model starts again at attempt 0 with no retry
    // pending.
    val attempt = remember(model) { mutableIntStateOf(0) }
    val retrying = remember(model) { mutableStateOf(false) }
    val waiting by retrying
    val attemptIndex by attempt
    if (waiting) {
        // Keyed on attemptIndex, this runs once per scheduled retry, and clearing retrying
        // afterwards lets the next failure schedule another.
        LaunchedEffect(attemptIndex) {
            delay(ClubImageRetry.delayMs(attempt.intValue))
            attempt.intValue += 1
            retrying.value = false
        }
    }
    // The retry parameter makes each attempt a distinct request, so AsyncImage loads again instead
    // of keeping the failed result.
    val req = remember(model, attemptIndex) {
        ImageRequest.Builder(context)
            .data(model)
            .setParameter("wt_retry", attemptIndex, null)
            .build()
    }
    AsyncImage(
        model = req,
        contentDescription = contentDescription,
        modifier = modifier,
        onError = remember(retrying, attempt) {
            { state: AsyncImagePainter.State.Error ->
                val code = (state.result.throwable as? HttpException)?.response?.code
                // The flag check keeps a second error from rescheduling while a delay is pending;
                // code is null when the failure is not an HTTP error.
                if (!retrying.value && ClubImageRetry.shouldRetry(attempt.intValue, code)) {
                    retrying.value = true
                }
            }
        },
        contentScale = contentScale,
    )
}

@Composable
fun BoxScope.ClubNoticeHost(
    state: ClubNoticeState,
    topOffset: Dp = 56.dp,
) {
    val item = state.current
    LaunchedEffect(item) {
        if (item == null) return@LaunchedEffect
        delay(2_200)
        // Clears only if no newer notice replaced this one during the 2.2 s pause; a newer item
        // restarts the timer through the changed key.
        if (state.current == item) {
            state.current = null
        }
    }
    item?.let {
        Text(
            text = it.second,
            color = AppColors.card,
            fontSize = 13.sp,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 24.dp, top = topOffset, end = 24.dp, bottom = 0.dp)
                .background(
                    AppColors.ink.copy(alpha = 0.92f),
                    RoundedCornerShape(18.dp),
                )
                .padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}
