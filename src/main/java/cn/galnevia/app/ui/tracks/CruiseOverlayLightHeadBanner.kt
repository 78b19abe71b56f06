package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import cn.galnevia.app.data.CruiseLightView

/** 横幅态档头（路况叠层复用）。 */
@Composable
fun CruiseOverlayLightHeadBanner(v: CruiseLightView) = CruiseLightHead(v, true)
