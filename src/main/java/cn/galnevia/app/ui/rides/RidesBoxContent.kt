/*
 * Draws the empty rides screen: a scrollable box at least as tall as the available height. It
 * holds empty-state art with a title and subtitle, an optional club guide card, and a compliance
 * note at the bottom.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.clubs.ClubGuideCard
import cn.galnevia.app.ui.clubs.ClubHomeState
import cn.galnevia.app.ui.common.EmptyStateContent
import cn.galnevia.app.ui.common.WtEmptyArt

/**
 * clubTab is only written here: tapping the guide card sets it to true.
 */
internal class RidesBoxContent(
    private val clubs: ClubHomeState,
    private val clubsOn: Boolean,
    private val clubTab: MutableState<Boolean>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // verticalScroll comes before heightIn, so the box is at least maxHeight tall but still
        // scrolls when its content grows past that.
        Box(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier.fillMaxWidth().align(Alignment.Center).padding(horizontal = 16.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                EmptyStateContent(
                    art = WtEmptyArt.MESSAGE,
                    title = "还没有约伴",
                    subtitle = "发起第一个,约上同好一起跑",
                )
                // The spacer and guide card appear only when the state holds a guide and clubsOn
                // is true; otherwise the empty state stands alone.
                clubs.guide?.takeIf { clubsOn }?.let { guide ->
                    Spacer(Modifier.height(26.dp))
                    // Keyed on clubTab, so the lambda keeps its identity across recompositions and
                    // is rebuilt only when a different state object is passed.
                    val openMyClubs = remember(clubTab) { { clubTab.value = true } }
                    ClubGuideCard(guide = guide, onOpenMyClubs = openMyClubs)
                }
            }
            // Aligned in the outer box rather than the column, so it sits at the bottom of the
            // full-height area.
            RidesComplianceNote(Modifier.align(Alignment.BottomCenter))
        }
    }
}
