package cn.galnevia.app.ui.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.discover.DiscoverCardTag
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.flow.collectLatest

/** A route card in the bottom carousel: a surface shell whose border thickens and
 *  turns brand-coloured when the card is selected. */
@Composable
fun HomeRouteCard(model: HomeCardModel, selected: Boolean, width: Dp, onClick: () -> Unit) {
    // The card text inside is bounded by the capped font scale so it fits the fixed card height.
    CappedFontScale {
        Surface(
            onClick = onClick,
            modifier = Modifier.width(width).height(HomeRouteCardSize.HEIGHT),
            shape = RoundedCornerShape(16.dp),
            color = AppColors.card,
            shadowElevation = 4.dp,
            border = BorderStroke(
                if (selected) 1.5.dp else 0.5.dp,
                if (selected) AppColors.brand else AppColors.line.copy(alpha = 0.6f),
            ),
        ) { HomeRouteCardBody(model) }
    }
}

/** Placeholder card: same outer Surface as [HomeRouteCard], filled with skeleton blocks
 *  and a loading status line. */
@Composable
fun HomeCardPlaceholder(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth().height(HomeRouteCardSize.HEIGHT),
        shape = RoundedCornerShape(16.dp),
        color = AppColors.card,
        shadowElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                // Cover placeholder
                modifier = Modifier.width(78.dp).fillMaxHeight()
                    .background(AppColors.line.copy(alpha = 0.7f), RoundedCornerShape(10.dp)),
            )
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title placeholder
                Box(
                    modifier = Modifier.width(160.dp).height(12.dp)
                        .background(AppColors.line.copy(alpha = 0.7f), RoundedCornerShape(4.dp)),
                )
                // Stats placeholder
                Box(
                    modifier = Modifier.width(110.dp).height(10.dp)
                        .background(AppColors.line.copy(alpha = 0.5f), RoundedCornerShape(4.dp)),
                )
                // This pushes the status line to the bottom of the fixed-height card, under the
                // skeleton blocks.
                Spacer(modifier = Modifier.weight(1f))
                // Status text
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = AppColors.brand,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = text,
                        color = AppColors.sub,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** Rounded capsule holding a short label, such as the card count. */
@Composable
fun HomeCardsCapsule(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = AppColors.card,
        shadowElevation = 2.dp,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = AppColors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
        )
    }
}

/**
 * Horizontal snap carousel of home-map cards.
 *
 *  - [onSettled] fires only when a user swipe/fling settles (never for programmatic scrolls);
 *  - the reconciliation effect (keyed on [selectedId] only) scrolls to an externally chosen card
 *    but is suppressed while the user is scrolling, so the two effects don't fight;
 *  - a tap on a non-selected card focuses it ([onTap]).
 *
 * [cards]/[selectedId]/[onSettled]/[onTap] are all just current values/callbacks — this composable
 * holds no route or navigation state itself.
 */
@Composable
fun HomeCardRow(
    cards: List<HomeCardModel>,
    selectedId: String?,
    onSettled: (String) -> Unit,
    onTap: (String) -> Unit,
) {
    val cfg = LocalConfiguration.current
    // The card width is derived from the current screen width, so it is recomputed when the
    // configuration changes.
    val cardWidth = HomeRouteCardSize.width(cfg.screenWidthDp.toFloat())
    val state = rememberLazyListState()
    val fling = rememberSnapFlingBehavior(state, SnapPosition.Start)

    var userScrolling by remember { mutableStateOf(false) }
    // Both effects above are keyed on state only and run for the composable's whole life.
    // rememberUpdatedState lets them read the current list and callback without restarting and
    // dropping an in-flight scroll.
    val cardsNow by rememberUpdatedState(cards)
    val settledNow by rememberUpdatedState(onSettled)

    // Mark user drags so a settle can be told apart from a programmatic scroll.
    LaunchedEffect(state) {
        // Only DragInteraction.Start sets the flag. Stop and Cancel are ignored, because the fling
        // after a drag still counts as the same user scroll until it settles.
        state.interactionSource.interactions.collectLatest { interaction ->
            if (interaction is DragInteraction.Start) userScrolling = true
        }
    }
    // When a user scroll comes to rest, report the card now in front.
    LaunchedEffect(state) {
        // collectLatest sees every change of isScrollInProgress, but a report is made only on the
        // change to false after a user drag started. Programmatic animations also toggle the flag,
        // and they are filtered out by userScrolling.
        snapshotFlow { state.isScrollInProgress }.collectLatest { scrolling ->
            if (!scrolling && userScrolling) {
                // With SnapPosition.Start, the card snapped to the leading edge is the first
                // visible item. getOrNull covers a list that shrank or emptied while the scroll
                // was running, in which case nothing is reported.
                cardsNow.getOrNull(state.firstVisibleItemIndex)?.let { settledNow(it.id) }
                // Clearing the flag after the report means a later programmatic scroll coming to
                // rest never reports. It also lets the selection effect act again.
                userScrolling = false
            }
        }
    }
    // Reconcile scroll→selection: when selectedId changes from outside, scroll to it.
    // BUT if the user just scrolled, let that scroll stand — don't fight or override it.
    val idToIndex = remember(cards) { cards.map { it.id } }
    // Initial / re-list arrangement: park directly under any preselected id (no animation).
    LaunchedEffect(idToIndex) {
        // indexOf returns -1 for a missing id, so a null or unknown selection parks at the first
        // card. For example, with ids [a, b, c], "b" gives index 1 and "z" gives 0.
        val preselected = selectedId?.let { idToIndex.indexOf(it) } ?: -1
        // A jump rather than an animation, so a new list appears already aligned. It reruns
        // whenever the id list changes, even if selectedId didn't.
        state.scrollToItem(if (preselected < 0) 0 else preselected)
    }
    // Keyed on selectedId only, so a list change alone never triggers an animated scroll here.
    // idToIndex is read as it stands when the effect runs.
    LaunchedEffect(selectedId) {
        // A user drag that hasn't settled yet owns the scroll. Animating toward an external
        // selection here would fight the fling, so the change is skipped rather than queued.
        if (userScrolling) return@LaunchedEffect // a user flick owns the scroll; don't fight it
        val id = selectedId ?: return@LaunchedEffect
        val idx = idToIndex.indexOf(id)
        // Scroll only when the card isn't already parked exactly at the start: a different index,
        // or the same index with a partial offset. An id not in the list gives -1 and is ignored.
        if (idx >= 0 && (state.firstVisibleItemIndex != idx || state.firstVisibleItemScrollOffset != 0)) {
            state.animateScrollToItem(idx)
        }
    }

    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        state = state,
        contentPadding = PaddingValues(horizontal = HomeRouteCardSize.SIDE, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(HomeRouteCardSize.SPACING),
        flingBehavior = fling,
    ) {
        // Keying by id keeps each card's identity across reorders and lets the reconciliation look
        // cards up by id. Ids must be unique within the list.
        items(cards, key = { it.id }) { c ->
            HomeRouteCard(c, selected = c.id == selectedId, width = cardWidth) {
                // A tap on the already selected card does nothing, so onTap fires only when the
                // focus changes.
                if (c.id != selectedId) onTap(c.id)
            }
        }
    }
}

@Composable
fun HomePinsHarness() {
    // The raw density factor goes to the bitmap renderer so pin images are rasterised for this
    // screen's pixel density.
    val density = androidx.compose.ui.platform.LocalDensity.current.density

    @Composable
    fun pin(art: HomePinArt) = Image(
        bitmap = HomePinImages.bitmap(art, density).asImageBitmap(),
        contentDescription = null,
    )

    // Sample fixtures; the second one has an overlong title.
    val selected = HomeCardModel(
        id = "a",
        title = "湖景·西湖→龙井村环线",
        metrics = "31km · ${Fmt.duration(5280)} · 距你 4km",
        tags = listOf(
            DiscoverCardTag("简单", DiscoverCardTag.Style.Brand),
            DiscoverCardTag("弯多", DiscoverCardTag.Style.Brand),
        ),
        replicate = "11 人复刻",
        thumb = "120.12,30.25;120.14,30.27;120.15,30.23;120.12,30.19;120.11,30.22;120.12,30.25",
    )
    val unselected = HomeCardModel(
        id = "b",
        title = "骑友上传的超长路线标题一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十",
        metrics = "131km · ${Fmt.duration(25280)}",
        tags = listOf(
            DiscoverCardTag("骑友上传", DiscoverCardTag.Style.Filled),
            DiscoverCardTag("困难", DiscoverCardTag.Style.Brand),
        ),
        replicate = null,
        thumb = "120.12,30.25;120.14,30.27;120.15,30.23;120.12,30.19;120.11,30.22;120.12,30.25",
    )

    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.bg)
            .padding(14.dp).padding(top = 30.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Route bubbles, unselected and selected.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            pin(HomePinArt.Bubble("西湖→龙井村", "11 人复刻",
                "120.12,30.25;120.14,30.27;120.15,30.23;120.12,30.19;120.11,30.22;120.12,30.25", false))
            pin(HomePinArt.Bubble("西湖→龙井村", "11 人复刻",
                "120.12,30.25;120.14,30.27;120.15,30.23;120.12,30.19;120.11,30.22;120.12,30.25", true))
        }
        // Formatted bubble name, a faded bubble and a dot pin.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The bubble title is passed through the same naming rule the map uses, so the harness
            // shows the formatted result.
            pin(HomePinArt.Bubble(
                name = cn.galnevia.app.ui.map.HomeRoutesRule.bubbleName("京杭大运河→小河直街区", ""), sub = "31km", thumb = "120.12,30.25;120.14,30.27;120.15,30.23;120.12,30.19;120.11,30.22;120.12,30.25",
                selected = false,
            ))
            pin(HomePinArt.Bubble("云栖", "8 人复刻", "",
                selected = false))
            pin(HomePinArt.Dot)
        }
        // Cluster bubbles, selected and not, including a long region name.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            pin(HomePinArt.Cluster("杭州", 25, top = true))
            pin(HomePinArt.Cluster("嘉兴", 2, top = false))
            // The long region name goes through clusterName to show how the cluster bubble handles
            // an overlong label.
            pin(HomePinArt.Cluster(cn.galnevia.app.ui.map.HomeRoutesRule.clusterName("凉山彝族自治州"), 128, top = false))
        }
        // POI pins.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            pin(HomePinArt.Poi("太子湾公园"))
            pin(HomePinArt.Poi("五云山"))
        }
        // The count capsule.
        HomeCardsCapsule(cn.galnevia.app.ui.map.HomeRoutesRule.cardsLabel(fromMe = true, count = 12))
        // Selected and unselected cards, then the placeholder.
        HomeRouteCard(selected, selected = true, width = 310.dp) {}
        HomeRouteCard(unselected, selected = false, width = 262.dp) {}
        HomeCardPlaceholder("正在定位,稍后为你推荐附近路线")
    }
}

/** Cap the font scale for overlays so text doesn't balloon at large system font sizes. */
@Composable
private fun CappedFontScale(content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // Larger system font scales are held at 1.15, and smaller ones pass through. For example, 1.3
    // becomes 1.15 and 0.85 stays 0.85, while the density stays as it was.
    val capped = minOf(base.fontScale, 1.15f)
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, capped),
        content = content,
    )
}
