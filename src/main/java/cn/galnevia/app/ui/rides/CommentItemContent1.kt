/*
 * Draws one comment row of a lazy list: invoke takes the comment at index from items and passes
 * it, together with every other constructor value, to RideCommentsContentRow.
 */
package cn.galnevia.app.ui.rides

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Comment

import kotlinx.coroutines.CoroutineScope

private class CommentItemContent1(
    private val items: List<Comment>,
    private val onNeedLogin: () -> Unit,
    private val reporting: MutableState<Boolean>,
    private val reportingUser: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val canned: List<Comment>?,
    private val comments: MutableState<List<Comment>>,
    private val onChanged: () -> Unit,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within 0 until items.size, or the list lookup throws.
        val c = items[index]
        // The LazyItemScope parameter is also named scope, so this.scope is needed to pass the
        // CoroutineScope field.
        RideCommentsContentRow(
            onNeedLogin,
            reporting,
            reportingUser,
            this.scope,
            canned,
            comments,
            onChanged,
            ctx,
            c,
        )
    }
}
