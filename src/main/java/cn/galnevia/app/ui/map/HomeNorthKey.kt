/*
 * A compass button that appears as soon as the map is rotated or tilted. It hides only after the
 * view has stayed level for the hide delay. The needle follows the live rotation state.
 */
package cn.galnevia.app.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * 「回到正北」键：地图转过或俯视时显示；转正后延迟 [HomeNorth.HIDE_DELAY_MS] 收起。
 */
@Composable
fun HomeNorthKey(
  rot: State<Float>,
  overlook: State<Float>,
  onClick: () -> Unit
) {
  // derivedStateOf only reports a change when the boolean flips, so rotation updates that keep it
  // the same do not restart the effect below.
  val turned by remember(rot, overlook) { derivedStateOf { HomeNorth.turned(rot.value, overlook.value) } }
  // 显立即跟、隐延迟收
  var shown by remember { mutableStateOf(false) }
  LaunchedEffect(turned) {
    // If the map turns again within the delay, this coroutine is cancelled before shown is
    // cleared, so a brief pass through north does not flicker the key.
    if (turned) shown = true else { delay(HomeNorth.HIDE_DELAY_MS); shown = false }
  }

  // Both directions use 180 ms fades with a 0.9 scale; on hide this runs after the 600 ms delay.
  AnimatedVisibility(
    visible = shown,
    enter = fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.9f),
    exit = fadeOut(tween(180)) + scaleOut(tween(180), targetScale = 0.9f)
  ) {
    MapRoundButton(
      desc = HomeNorth.LABEL,
      onClickLabel = HomeNorth.HINT,
      onClick = onClick
    ) {
      // 指针逆着地图旋转，始终指北
      CompassGlyph(kind = CompassKind.Needle, rotation = { -rot.value * 1f })
    }
  }
}
