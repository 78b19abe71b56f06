/*
 * Renders a column of share toggles, each bound to one field of the shared options state. Each
 * change copies the current options with that field replaced and passes the copy, with the
 * preferences, to updateShareOptions. The tags row appears only when the model has tags, and the
 * vehicle row only when it has a vehicle name, so dividers sit only between visible rows.
 */
package cn.galnevia.app.ui.me

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/** 分享选项：开关列表，切换后写回偏好。 */
@Composable
internal fun RiderCardOptionsContent(
    model: RiderCardModel,
    prefs: SharedPreferences,
    state: MutableState<RiderShareOptions>,
) {
    Column(horizontalAlignment = Alignment.Start) {
        if (model.tags.isNotEmpty()) {
            // The callback is remembered with prefs as its only key, but it reads state.value when
            // invoked, so each copy starts from the latest options rather than a captured
            // snapshot.
            ShareToggle(
                label = "骑手标签",
                checked = state.value.tags,
                onCheckedChange = remember(prefs) {
                    { v -> updateShareOptions(prefs, state, state.value.copy(tags = v)) }
                },
            )
            ShareDivider()
        }
        ShareToggle(
            label = "累计里程与点亮省份",
            checked = state.value.mileage,
            onCheckedChange = remember(prefs) {
                { v -> updateShareOptions(prefs, state, state.value.copy(mileage = v)) }
            },
        )
        ShareDivider()
        ShareToggle(
            label = "骑行趟数",
            checked = state.value.rides,
            onCheckedChange = remember(prefs) {
                { v -> updateShareOptions(prefs, state, state.value.copy(rides = v)) }
            },
        )
        if (model.vehicleName != null) {
            ShareDivider()
            ShareToggle(
                label = "爱车",
                checked = state.value.vehicle,
                onCheckedChange = remember(prefs) {
                    { v -> updateShareOptions(prefs, state, state.value.copy(vehicle = v)) }
                },
            )
        }
    }
}
