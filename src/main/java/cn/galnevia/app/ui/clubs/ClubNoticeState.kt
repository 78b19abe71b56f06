/*
 * Exposes a single Compose-observable notice, so readers recompose each time show is called.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 提示状态：每次 show 生成递增序号与文案的配对，同文案重复提示也能被区分。
class ClubNoticeState {
    private var noticeSeq = 0
    var current: Pair<Int, String>? by mutableStateOf(null)

    fun show(text: String) {
        // Pre-increment makes the first notice number 1, never 0.
        current = ++noticeSeq to text
    }
}
