/*
 * Shows a feedback form where the user picks a kind, types a message capped at MAX_TEXT characters
 * and an optional contact, then submits it from a coroutine. Each field lives in a remembered
 * MutableState holder. The holders themselves, not the delegated values, go to sendFeedback, so
 * the coroutine can later set done, error and submitting. A one-time LaunchedEffect decides
 * whether the attach-diagnostics switch appears. Once done becomes true, a dialog confirms receipt
 * and its dismissal calls onBack.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.MainActivity
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.diag.DiagFeedback
import cn.galnevia.app.diag.DiagOutbox
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SwitchRow
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 用户反馈页。可由其他场景预填 [initialText] 与预选 [initialKind]。
 */

private const val MAX_TEXT = 500 // 反馈正文字数上限

/**
 * initialKind is stored as given, so a value other than bug, suggestion or other leaves no chip
 * selected until the user taps one.
 */
@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    /** 预填文本 */
    initialText: String? = null,
    /** 预选类型 */
    initialKind: String? = null,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current

    // The states are held as objects so that sendFeedback can write them back.
    val kindState = remember { mutableStateOf(initialKind ?: "bug") }
    var kind by kindState
    // Prefilled text is cut to MAX_TEXT before first display; a 600-character initialText keeps
    // its first 500, and the counter starts at 500/500 in the warn colour.
    val textState = remember { mutableStateOf((initialText ?: "").take(MAX_TEXT)) }
    var text by textState
    val contactState = remember { mutableStateOf("") }
    var contact by contactState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val doneState = remember { mutableStateOf(false) }
    var done by doneState
    // An empty message means no error.
    val errorState = remember { mutableStateOf("") }

    // The scope belongs to this composition, so leaving the screen cancels any submission still
    // running in it.
    val scope = rememberCoroutineScope()
    // 是否显示附带诊断记录的开关,以及用户是否勾选
    val hasDiagState = remember { mutableStateOf(false) }
    var hasDiag by hasDiagState
    // Defaults to ticked, so once the switch appears diagnostics count as attached unless the user
    // turns them off.
    val attachDiagState = remember { mutableStateOf(true) }
    var attachDiag by attachDiagState
    // Keyed on Unit, so this runs once each time the screen enters composition. Until it
    // completes, hasDiag stays false and the switch is hidden. The decision uses the outbox
    // snapshot, the account id, the agreed policy revision and the current time.
    LaunchedEffect(Unit) {
        val (records, archived) = DiagOutbox.feedbackSnapshot()
        hasDiag = DiagFeedback.showToggle(
            records,
            archived,
            ProfileStore.accountId,
            agreedPolicyRev(ctx),
            System.currentTimeMillis(),
        )
    }

    // The first element of each pair is what kind stores; the second is the chip label.
    val kinds = listOf("bug" to "问题", "suggestion" to "建议", "other" to "其他")

    Column(modifier = modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader(title = "反馈", onBack = onBack)

        // The column scrolls and is padded for the keyboard, so the submit button stays reachable
        // while typing. The content is also held to a width of at most 640dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .wtMaxContentWidth(640.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 类型 chip
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a chip only sets kind; it is single-select because selection is derived
                // from equality with kind.
                kinds.forEach { (k, label) ->
                    FilterChip(
                        selected = kind == k,
                        onClick = { kind = k },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppColors.brand,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }

            Text("说说你的问题或建议", color = AppColors.sub, fontSize = 12.sp)
            // The body field has a fixed 150dp height; the counter below is drawn in the same Box,
            // anchored to its bottom-right corner.
            FieldBox(height = 150) {
                // take(MAX_TEXT) also trims pastes; pasting 520 characters into an empty field
                // keeps the first 500.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it.take(MAX_TEXT) },
                    modifier = Modifier.fillMaxSize(),
                    textStyle = TextStyle(color = AppColors.ink, fontSize = 14.sp),
                    cursorBrush = SolidColor(AppColors.brand),
                    decorationBox = feedbackHintBox(textState),
                )
                // 字数计数
                Text(
                    "${text.length}/$MAX_TEXT",
                    color = if (text.length >= MAX_TEXT) AppColors.warn else AppColors.sub,
                    fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomEnd),
                )
            }

            FieldBox {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The placeholder is drawn in the same Box underneath the field, and only
                    // while contact is empty.
                    if (contact.isEmpty()) {
                        Text("联系方式(可选,方便回复)", color = AppColors.sub, fontSize = 14.sp)
                    }
                    // Contact input beyond 60 characters is dropped without any message.
                    BasicTextField(
                        value = contact,
                        onValueChange = { contact = it.take(60) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(color = AppColors.ink, fontSize = 14.sp),
                        cursorBrush = SolidColor(AppColors.brand),
                    )
                }
            }

            // 设备信息提示
            Text(
                "提交时会附带 App 版本 / 机型 / 系统,帮助定位问题。",
                color = AppColors.sub,
                fontSize = 11.sp,
            )

            // 诊断附带开关
            if (hasDiag) {
                // Only composed when the snapshot check allowed it; toggling only changes
                // attachDiag.
                SwitchRow(
                    icon = Icons.Filled.BugReport,
                    title = "附上最近的功能异常记录",
                    subtitle = "不含位置和输入内容",
                    checked = attachDiag,
                    onCheckedChange = { attachDiag = it },
                )
            }

            // Read straight from the holder because error has no delegate; an empty string shows
            // nothing.
            errorState.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }

            // The button is enabled only when the trimmed text is non-empty and no submit is in
            // flight. onClick still re-checks the trimmed body before doing anything. submitting
            // is set before launch, so the next recomposition disables the button and blocks a
            // double send.
            WildPrimaryButton(
                text = if (submitting) "提交中…" else "提交反馈",
                enabled = !submitting && text.trim().isNotEmpty(),
                onClick = {
                    val body = text.trim()
                    if (body.isEmpty()) return@WildPrimaryButton
                    submitting = true
                    errorState.value = ""
                    // POST v1/feedback with the diagnostics snapshot when shown and ticked; a failure
                    // keeps the typed text so the user can press submit again.
                    scope.launch {
                        // The body sent is the trimmed text, while the field keeps what the user
                        // typed, spaces included.
                        sendFeedback(ctx, body, hasDiagState, attachDiagState, kindState, contactState, doneState, errorState, submittingState)
                    }
                },
            )
            Spacer(Modifier.size(8.dp))
        }
    }

    // Both dismissal paths reset done before calling onBack, so the dialog does not reappear if
    // the screen stays composed.
    if (done) {
        AlertDialog(
            onDismissRequest = { done = false; onBack() },
            confirmButton = { TextButton(onClick = { done = false; onBack() }) { Text("好的") } },
            title = { Text("已收到,谢谢反馈") },
            text = { Text("开发者会在版本迭代中参考你的意见。") },
        )
    }
}

/** 反馈用单输入框盒 */
@Composable
private fun FieldBox(height: Int? = null, content: @Composable BoxScope.() -> Unit) {
    // height is in dp; null lets the box wrap its content height instead of fixing it.
    WtCard(padding = 12.dp) {
        val mod = if (height != null) Modifier.fillMaxWidth().height(height.dp) else Modifier.fillMaxWidth()
        Box(modifier = mod) { content() }
    }
}

/**
 * Builds versionName(longVersionCode), for example "1.2.0(120)"; any exception yields "?".
 */
internal fun appVersion(ctx: Context): String = try {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    "${pi.versionName}(${pi.longVersionCode})"
} catch (_: Exception) { "?" }

/**
 * Reads the agreed revision from the private "galnevia" preferences through MainActivity,
 * returning 0 on any exception; the LaunchedEffect passes it into the diagnostics toggle check.
 */
internal fun agreedPolicyRev(ctx: Context): Int = try {
    MainActivity.agreedPolicyRev(
        ctx.getSharedPreferences("galnevia", Context.MODE_PRIVATE),
    )
} catch (_: Exception) { 0 }
