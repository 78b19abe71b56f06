package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 月度分组吸顶头。 */
internal val TripMonthHeaderItem: @Composable LazyItemScope.(MonthGroup) -> Unit = { mg -> MonthHeader(mg) }
