/*
 * Renders the map approval-number notice as a small translucent card, along with the helpers that
 * decide whether it shows and where its text may wrap. keepNoticeSegments joins every character of
 * each segment with word joiners, so wrapping falls only at the separator spaces. homeNoticeShown
 * gates display on the channel and a server flag.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.theme.AppColors

/** 审图号框文字样式：AppColors.ink 0.8 透明度，9sp 字号、11sp 行高。*/
private val NOTICE_STYLE = TextStyle(
    color = AppColors.ink.copy(alpha = 0.8f),
    fontSize = 9.sp,
    lineHeight = 11.sp,
)

/** 段内逐字符插入 WORD JOINER，分隔符 " - " 的连字符前也插入，断行只能落在连字符后的空格处。 */
internal fun keepNoticeSegments(text: String): String =
    text.split(" - ").joinToString(" \u2060- ") { seg ->
        seg.codePoints().toArray().joinToString("\u2060") { String(Character.toChars(it)) }
    }

/** channel 为 site 时恒不显示，否则取服务器开关 serverOn。 */
internal fun homeNoticeShown(channel: String, serverOn: Boolean): Boolean =
    channel != "site" && serverOn

/** 地图审图号框：半透底、两行省略。 */
@Composable
fun MapApprovalNotice(text: String, modifier: Modifier = Modifier) {
    MapOverlayFixedType {
        // For the text "AB - CD", the shown string has a joiner between A and B, another before
        // the hyphen, and one between C and D. The only free break point is the space after the
        // hyphen. Text beyond two lines ends in an ellipsis.
        Text(
            text = keepNoticeSegments(text),
            style = NOTICE_STYLE,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = modifier
                .background(AppColors.card.copy(alpha = 0.82f), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
