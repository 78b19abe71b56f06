/*
 * Small Compose pieces for the club home screen: two empty states, a guide card and a header pill.
 * None of them holds state; each hands the user's tap back through its callback. EmptyCityState
 * still lists the user's own clubs from state.mine under the create prompt, so a city with no
 * clubs does not hide memberships. ClubGuideCard shows a title built from the city name and total,
 * then one name line per card, and the whole card is a single tap target.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ClubCard
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.theme.AppColors

/** 还没定城市:请用户选一个。 */
@Composable
fun NoCityState(onPickCity: () -> Unit) {
    EmptyState(title = "选一个城市看看本地俱乐部", actionLabel = "选择城市", onAction = onPickCity)
}

/** 本城还没有俱乐部:可以创建一个;我加入的仍列在下面。 */
@Composable
fun EmptyCityState(state: ClubHomeState, onCreate: () -> Unit, onOpen: (ClubCard) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no city chosen, orEmpty hands ClubCopy.emptyCity an empty name instead of null.
        EmptyState(title = ClubCopy.emptyCity(state.city?.name.orEmpty()), actionLabel = "创建俱乐部", onAction = onCreate)
        state.mine.forEach { card -> ClubCardRow(card) { onOpen(card) } }
    }
}

/** 约伴首页的本地俱乐部引导卡:点开看我的俱乐部页。 */
@Composable
fun ClubGuideCard(guide: ClubGuide, onOpenMyClubs: () -> Unit) {
    ClubCardSurface {
        // clickable sits before padding, so the 14dp padded margin is also inside the tap area and
        // its ripple.
        Column(Modifier.fillMaxWidth().clickable(onClick = onOpenMyClubs).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(ClubCopy.guideTitle(guide.cityName, guide.total), color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // maxLines = 1 keeps each listed club to a single row, so the card's height grows only
            // with the number of cards.
            guide.cards.forEach { card ->
                Text(card.name, color = AppColors.sub, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/** 页头右侧的主操作小胶囊(「创建」「发起约伴」)。 */
@Composable
fun RideHeaderPill(text: String, onClick: () -> Unit) {
    Text(
        text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(AppColors.brand, RoundedCornerShape(50)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
