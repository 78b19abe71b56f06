/*
 * Draws a header row whose single control depends on mode. In club mode it shows a small
 * brand-coloured spinner while membership is being checked, or else a create pill that defers to
 * startCreateClub; when clubs.showsEmptyCreate is true it draws nothing. Outside club mode a pill
 * calls handle.startCreate.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.clubs.ClubHomeState
import cn.galnevia.app.ui.clubs.RideHeaderPill
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

@Composable
fun RidesHeaderRow(
    showingClubs: Boolean,
    clubs: ClubHomeState,
    onNeedLogin: () -> Unit,
    onCreateClub: () -> Unit,
    scope: CoroutineScope,
    handle: RideActionsHandle,
    clubMemberAsk: MutableState<Boolean>,
) {
    // Each branch emits at most one child, so the 8dp spacing never applies between items.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showingClubs) {
            if (!clubs.showsEmptyCreate) {
                // 成员资格检查中显示转圈占位。
                if (clubs.checkingMember) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .size(20.dp),
                        color = AppColors.brand,
                        strokeWidth = 2.dp,
                    )
                } else {
                    RideHeaderPill("创建") {
                        // Any handling of login and membership is left to startCreateClub; this
                        // row only forwards its arguments.
                        startCreateClub(onNeedLogin, clubs, onCreateClub, scope, clubMemberAsk)
                    }
                }
            }
        } else {
            RideHeaderPill("发起约伴") { handle.startCreate() }
        }
    }
}
