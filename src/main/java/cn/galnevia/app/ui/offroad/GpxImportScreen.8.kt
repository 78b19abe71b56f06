/*
 * Private top-level helpers that each either assign one value to a Compose state holder or return
 * that holder's current value unchanged.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.navi.SegmentPlan

// State accessor helpers used by the offroad import and publish screens.

private fun setSurfaceCheckState(
    state: MutableState<SurfaceCheckState>,
    value: SurfaceCheckState,
) {
    // Assigning a MutableState value notifies snapshot observers, so any composable that reads
    // this state recomposes.
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    // Writing intValue keeps the Int unboxed, unlike a MutableState<Int>.
    state.intValue = value
}

/**
 * A null argument is stored as is and clears any earlier plan.
 */
private fun setSegmentPlan(state: MutableState<SegmentPlan?>, value: SegmentPlan?) {
    state.value = value
}

private fun setDifficulty(state: MutableState<Difficulty>, value: Difficulty) {
    state.value = value
}

private fun setStringState(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPublishBodyPair(
    state: MutableState<Pair<OffroadPublishBody, String>?>,
    value: Pair<OffroadPublishBody, String>?,
) {
    state.value = value
}

/**
 * Reading value during composition subscribes the caller to later writes.
 */
private fun readElevationProfile(state: State<ElevationProfile?>): ElevationProfile? = state.value

private fun readOffroadImport(state: State<OffroadImport?>): OffroadImport? = state.value
