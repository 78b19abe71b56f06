/*
 * Draws the comments section label with a chat icon and appends the count when it is positive.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.runtime.Composable

import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.common.SectionLabel

internal class RideCommentCountLabel(
    private val ride: RideInvite,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Null counts as 0, so both null and 0 give the bare label, while 3 appends 3.
        val count = ride.commentCount ?: 0
        SectionLabel(Icons.Filled.ChatBubbleOutline, if (count > 0) "评论 $count" else "评论")
    }
}
