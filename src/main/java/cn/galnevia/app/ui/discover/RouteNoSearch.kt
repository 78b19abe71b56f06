/*
 * Shows a route number that copies itself to the clipboard when tapped, and a bottom sheet that
 * looks up a route id from an 8-digit route number. In the sheet, typed text passes through
 * RouteNo.extract into `value`; reaching 8 characters, or pressing the button, calls `lookup`,
 * which queries `Api.service.routeIdByNo`, hides the sheet and then passes the id to `onFound`.
 * Three shared state values drive the whole sheet: `value`, `busy` and `error` set the button
 * label and enablement, the border colour and the hint line. `busy` stops a second request from
 * starting while one is running.
 */
package cn.galnevia.app.ui.discover

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Api
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/** 路线号行：灰 14sp，点按即复制到剪贴板（安卓 12 及以下补一句 Toast） */
@Composable
fun RouteNoLine(no: Int, modifier: Modifier = Modifier) {
    // Read during composition because the click lambda runs outside composition and cannot read
    // LocalContext itself.
    val ctx = LocalContext.current
    Row(
        modifier.heightIn(min = 40.dp).clickable(role = Role.Button) { copyRouteNo(ctx, no) }.semantics {
            contentDescription = "路线号 $no,点按复制"
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            "路线号 $no", fontSize = 14.sp,
            color = AppColors.Sub,
            style = TextStyle(fontFeatureSettings = "tnum")
        )
        Spacer(Modifier.size(6.dp))
        // No content description here, since the row's semantics already describe the copy action.
        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(14.dp), tint = AppColors.Sub)
    }
}

/**
 * Falls back to a failure Toast when no clipboard service is available. Otherwise it copies the
 * number as plain text, for example 12345678 becomes the text "12345678".
 */
fun copyRouteNo(ctx: Context, no: Int) {
    // `as?` yields null instead of throwing if the service is missing or has an unexpected type.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (cm == null) {
        Toast.makeText(ctx, "复制失败,请手动记下路线号", Toast.LENGTH_SHORT).show()
        return
    }
    cm.setPrimaryClip(ClipData.newPlainText("路线号", no.toString()))
    // 安卓 13+ 系统自带复制确认；12 及以下才补一句 Toast
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(ctx, "已复制路线号", Toast.LENGTH_SHORT).show()
}

/** 按路线号查找（8 位数字）.查到后收起弹层并回调 onFound */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouteNoSearchSheet(onDismiss: () -> Unit, onFound: (String) -> Unit) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    var value by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // Both the auto-lookup on the 8th digit and the button call this. The guard makes a call with
    // fewer than 8 digits, or during an in-flight request, do nothing.
    fun lookup() {
        if (value.length != 8 || busy) return
        // Snapshots the input, so the request and the later stale-error check both use the text as
        // it was at launch.
        val typed = value; busy = true; error = null
        scope.launch {
            try {
                val id = Api.service.routeIdByNo(typed).id
                // `hide` suspends until the sheet animation ends, so `onFound` runs only after the
                // sheet has closed.
                sheetState.hide()
                onFound(id)
            } catch (e: Exception) {
                // 输入已改动时不再显示旧请求的错误
                if (value == typed) error = apiErrMsg(e, "查找失败,请稍后再试")
            } finally {
                // Runs on success, failure or coroutine cancellation, so the button never stays
                // stuck in its busy state.
                busy = false
            }
        }
    }

    // Swiping the sheet down or tapping outside it calls `onDismiss` directly.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = AppColors.Bg) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding().imePadding().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("按路线号查找", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = AppColors.Ink)
                // Animates the sheet closed first and only then calls `onDismiss`, so the parent
                // removes the sheet after the animation has finished.
                IconButton(onClick = {
                    scope.launch {
                        sheetState.hide()
                        onDismiss()
                    }
                }) { Icon(Icons.Outlined.Close, "关闭", tint = AppColors.Ink) }
            }
            // The border switches to the warning colour whenever an error message is set.
            Box(
                Modifier.fillMaxWidth().height(54.dp).background(AppColors.Card, RoundedCornerShape(12.dp))
                    .border(1.dp, if (error == null) AppColors.Line else AppColors.WarnDeep, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is drawn in the same Box beneath the field, and only while the
                // input is empty.
                if (value.isEmpty()) Text("8 位数字", color = AppColors.Sub, fontSize = 22.sp)
                // 等宽数字、品牌色光标；只收数字，满 8 位自动查找
                BasicTextField(
                    value = value,
                    onValueChange = {
                        val digits = RouteNo.extract(it)
                        if (digits != value) {
                            // `value` is assigned before `lookup()` runs, so `lookup` sees the new
                            // 8-digit text. Clearing `error` means any edit removes an earlier
                            // failure message.
                            value = digits
                            error = null
                            if (digits.length == 8) lookup()   // 路线号固定 8 位:输够即查找,不必再点按钮
                        }
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = TextStyle(
                        fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace, color = AppColors.Ink
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    cursorBrush = SolidColor(AppColors.Brand),
                    singleLine = true
                )
            }
            // The hint line is also where the error appears, replacing the hint and taking the
            // warning colour.
            Text(
                error ?: "路线号在路线详情的标题下方,分享时也会带上",
                fontSize = 13.sp,
                color = if (error == null) AppColors.Sub else AppColors.WarnDeep
            )
            // The enabled condition mirrors the guard inside `lookup`, so the button is active
            // exactly when a lookup would start.
            WildPrimaryButton(
                text = if (busy) "正在查找…" else "查找",
                onClick = ::lookup,
                enabled = value.length == 8 && !busy,
                height = 50.dp
            )
        }
    }
    // 打开弹层即聚焦输入框
    LaunchedEffect(Unit) {
        // With the constant key `Unit`, this runs once when the sheet enters composition, not on
        // every recomposition.
        focus.requestFocus()
    }
}
