/*
 * Wraps a row so that a right-to-left swipe past half its measured width calls onDelete, while the
 * row always springs back. The row's width is recorded on each layout. The swipe state's
 * confirmation callback compares the drag offset against that width. Because the callback rejects
 * every target value, removing the item is left to onDelete. A red delete hint is drawn behind the
 * row only during a leftward drag.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.wtCardShape
import cn.galnevia.app.ui.theme.AppColors

@Composable
internal fun SwipeToDelete(
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Lets confirmValueChange read the offset of the state it belongs to.
    val stateRef = remember { arrayOfNulls<SwipeToDismissBoxState>(1) }
    // Stays 0 until the first layout, and the check needs it to be positive, so a swipe made
    // before measurement deletes nothing.
    var rowWidth by remember { mutableIntStateOf(0) }
    // With a 400 px row, a leftward drag to offset -210 gives 210 >= 200 and calls onDelete. At
    // -150, nothing happens.
    val dismissState = rememberSwipeToDismissBoxState(
        positionalThreshold = { it * 0.5f },
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                // requireOffset throws while the offset is uninitialized. runCatching turns that
                // into 0, which never reaches the threshold.
                val offset = runCatching { stateRef[0]?.requireOffset() ?: 0f }.getOrDefault(0f)
                // Delete once swiped past half the row width; the box itself never settles dismissed.
                if (rowWidth > 0 && -offset >= rowWidth * 0.5f) onDelete()
            }
            false
        },
    )
    // Set on each composition so the array captured by the remembered callback holds the state
    // before any swipe is confirmed.
    stateRef[0] = dismissState
    SwipeToDismissBox(
        state = dismissState,
        modifier = Modifier
            .onSizeChanged { rowWidth = it.width },
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                // Padded 20 dp from the end so the icon and label sit at the row's right edge.
                Box(
                    Modifier.fillMaxSize().clip(wtCardShape).background(AppColors.danger)
                        .padding(end = 20.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.DeleteOutline,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = AppColors.card,
                        )
                        Spacer(Modifier.size(4.dp))
                        Text("删除", color = AppColors.card, style = WtType.body)
                    }
                }
            }
        },
    ) { content() }
}
