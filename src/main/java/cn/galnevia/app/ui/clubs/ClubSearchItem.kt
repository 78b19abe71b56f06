/*
 * Renders the card at index i as a ClubCardRow that opens it through onOpenClubDetail.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.galnevia.app.data.ClubCard

@Composable
internal fun ClubSearchItem(
    scope: LazyItemScope,
    i: Int,
    cards: List<ClubCard>,
    onOpenClubDetail: (ClubCard) -> Unit,
) {
    val card = cards[i]
    // Remembered per callback and card, keeping one lambda across recompositions.
    val open = remember(onOpenClubDetail, card) { { onOpenClubDetail(card) } }
    ClubCardRow(card, open)
}
