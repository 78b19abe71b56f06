/*
 * Builds the inner column of the ride dashboard card from ride readings and callbacks passed in at
 * construction. When the footer is not pinned, a grabber turns vertical drags into the shared drag
 * offset in dragPx. On release, it asks RideCardDrag whether to flip the expanded state, then
 * animates the offset back to zero. One body lambda is then placed either in RideLandscapeBody
 * beside the footer or in a padded scrolling column. A content-less Layout closes the column so
 * its measure policy can apply the lift.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.CruiseLimitView
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.RideMotion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The column content of `RideDashCard`.
 *
 * Carries the drag grabber (only when the footer isn't pinned), the card body (scrolling, or
 * beside the pinned footer via [RideLandscapeBody]) and the empty `Layout {}` that applies the
 * card's lift.
 */
internal class RideDashCardColumnContent(
    private val pinnedFooter: Boolean,
    private val scope: CoroutineScope,
    private val dragPx: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val isExpanded: Boolean,
    private val onExpandedChange: (Boolean) -> Unit,
    private val compactMoving: Boolean,
    private val footer: @Composable ColumnScope.() -> Unit,
    private val lift: () -> Float,
    private val distanceM: Int,
    private val liveSpeedKmh: Int,
    private val limit: CruiseLimitView?,
    private val nothingSaved: Boolean,
    private val recording: Boolean,
    private val parked: Boolean,
    private val rideIndex: Int,
    private val durationS: Int,
    private val altitudeM: Double,
    private val ascentM: Int,
    private val maxSpeedKmh: Int,
    private val elevation: ElevationStrip,
    private val motion: RideMotion,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        if (!pinnedFooter) {
            // Keyed on scope and dragPx, so the same handler instance survives recompositions
            // until either of them changes.
            val grabberDrag = remember(scope, dragPx) {
                { dy: Float ->
                    scope.launch {
                        // snapTo moves the offset by each raw delta with no animation, so the card
                        // tracks the finger directly.
                        dragPx.snapTo(dragPx.value + dy)
                    }
                    // Explicit Unit keeps the lambda a (Float) -> Unit instead of returning the
                    // launched Job.
                    Unit
                }
            }
            // isExpanded and onExpandedChange are keys so a recreated handler decides from the
            // current expanded state, not a stale one.
            val grabberDragEnd = remember(density, isExpanded, onExpandedChange, scope, dragPx) {
                { velocityY: Float, offsetY: Float ->
                    val v = with(density) {
                        // Both values go from pixels to dp so RideCardDrag.next sees
                        // density-independent numbers; e.g. at density 3, velocityY 600 becomes
                        // 200 and offsetY 300 becomes 100, giving a combined third argument of 100
                        // * 0.5 + 200 = 250.
                        velocityY.toDp()
                    }
                    val o = with(density) {
                        offsetY.toDp()
                    }
                    val target = RideCardDrag.next(isExpanded, v.value, (o * 0.5f + v).value)
                    // onExpandedChange fires only on an actual change, not on every release.
                    if (target != isExpanded) {
                        onExpandedChange(target)
                    }
                    // The offset is animated back to 0 whether or not the state flipped.
                    scope.launch {
                        dragPx.animateTo(0f)
                    }
                    Unit
                }
            }
            RideCardGrabber(grabberDrag, grabberDragEnd)
        }
        val scroll = rememberScrollState()
        // RideDashCardBody is built with all readings and invoked on whichever ColumnScope runs
        // this lambda, so both layouts below share one body.
        val body: @Composable ColumnScope.() -> Unit = {
            RideDashCardBody(
                distanceM = distanceM,
                liveSpeedKmh = liveSpeedKmh,
                limit = limit,
                compactMoving = compactMoving,
                pinnedFooter = pinnedFooter,
                nothingSaved = nothingSaved,
                recording = recording,
                footer = footer,
                parked = parked,
                rideIndex = rideIndex,
                isExpanded = isExpanded,
                onExpandedChange = onExpandedChange,
                durationS = durationS,
                altitudeM = altitudeM,
                ascentM = ascentM,
                maxSpeedKmh = maxSpeedKmh,
                elevation = elevation,
                motion = motion,
            )(this)
        }
        // With a pinned footer, RideLandscapeBody lays out the body beside the footer instead of
        // a scrolling column; the collapsed metrics are only shown when not compact.
        if (pinnedFooter) {
            // weight(1f) lets the body take the height left in the column after the other
            // children.
            RideLandscapeBody(
                bodyModifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                body = body,
                collapsedMetrics = if (!compactMoving) {
                    {
                        RideDashCardMotion(
                            motion = motion,
                        )
                    }
                } else {
                    // Null leaves RideLandscapeBody with no collapsed metrics when the card is
                    // compact.
                    null
                },
                footer = footer,
            )
        } else {
            // Without a pinned footer, the body scrolls with the state from rememberScrollState.
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .padding(16.dp, 8.dp, 16.dp, 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                body()
            }
        }
        // Empty layout whose measure policy applies the card's lift.
        val liftProvider = remember(lift) {
            // Recreated only when the lift lambda instance changes.
            RideDashCardLiftPolicy(lift)
        }
        // No children are measured; the layout exists only to run the lift policy.
        Layout(
            content = {},
            measurePolicy = liftProvider,
        )
    }
}
