package cn.galnevia.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.galnevia.app.ui.theme.AppColors

import com.baidu.mapapi.model.LatLng

/**
 * Renders one map-picker UI state with fixed inputs, chosen by [kind]:
 * "moving", "resolving", "named" and "failed" show the point-picker dialog
 * in that phase, "panelempty" shows the search panel with an empty result,
 * anything else shows the plain search panel.
 */
@Composable
fun MapPickHarness(kind: String) {
    // All four dialog states share this center, so they differ only by the overridden phase.
    val center = LatLng(30.2393, 119.7302)
    // Any unrecognised kind, including an empty one, falls through to the plain search panel.
    when (kind) {
        "moving" -> MapPointPickerDialog(
            center = center,
            onCancel = {}, onConfirm = { _, _, _ -> },
            phaseOverride = MapPickPhase.Moving,
        )
        "resolving" -> MapPointPickerDialog(
            center = center,
            onCancel = {}, onConfirm = { _, _, _ -> },
            phaseOverride = MapPickPhase.Resolving,
        )
        "named" -> MapPointPickerDialog(
            center = center,
            onCancel = {}, onConfirm = { _, _, _ -> },
            phaseOverride = MapPickPhase.Resolved(
                name = "天目大道", area = "浙江省 杭州市 临安区",
            ),
        )
        // No place name resolved, only the administrative area
        "failed" -> MapPointPickerDialog(
            center = center,
            onCancel = {}, onConfirm = { _, _, _ -> },
            phaseOverride = MapPickPhase.Resolved(
                name = null, area = "浙江省 杭州市 临安区",
            ),
        )
        "panelempty" -> Box(
            Modifier
                .fillMaxSize()
                .background(AppColors.card)
                .statusBarsPadding(),
        ) {
            // Search that finished without any result
            val lexicalFixture = PoiFixture(
                false,
                "没搜到这个地点,换个更常见的地名试试",
                "老鹰嘴垭口",
            )
            // The fixture's last argument repeats displayName, so the name shown and the empty
            // result belong to the same search.
            MapSearchContent(
                initialQuery = "老鹰嘴垭口",
                fixture = lexicalFixture,
                onPick = { _, _, _ -> },
            )
        }
        else -> Box(
            Modifier
                .fillMaxSize()
                .background(AppColors.card)
                .statusBarsPadding(),
        ) {
            // With no displayName or fixture given, the panel renders with its default inputs.
            MapSearchContent(
                onPick = { _, _, _ -> },
            )
        }
    }
}
