package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import cn.galnevia.app.data.CruiseNoticeView

/** 通知卡（路况叠层复用）。 */
@Composable
fun CruiseOverlayNoticeCard(v: CruiseNoticeView) = CruiseNoticeCard(v)
