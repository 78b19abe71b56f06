/*
 * A Compose screen for publishing an imported off-road track with a chosen difficulty, a
 * self-ridden declaration and photos. Form state lives in remembered MutableState holders. Both
 * the one-time debug effect and the submit button pass these holders, not their current values, to
 * submitOffroadPublish, so that function can read and write difficulty, declaration, submitting,
 * error, done and last-attempt state. Once done turns true, the next composition replaces the form
 * with a confirmation view. Submitting is possible only after a difficulty is picked, the
 * declaration is ticked, no submit is running and the photo draft is not uploading.
 */
package cn.galnevia.app.ui.offroad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.PinnedBottomBar
import cn.galnevia.app.ui.common.ChoiceChips
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.routePhotoDraftForShot
import cn.galnevia.app.ui.theme.AppColors

// 越野轨迹发布页:完成态展示提交结果,否则展示路线概要、难度、本人声明、照片与底部提交栏。
@Composable
fun OffroadPublishPage(
    draft: OffroadImport,
    onPublished: (OffroadPublishResult) -> Unit,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    api: OffroadApi,
    // 调试用:非 null 时自动选默认难度并勾选声明;为 true 时再自动提交。
    debugPreset: Boolean? = null,
) {
    // The context and coroutine scope are captured during composition because submitOffroadPublish
    // is called from a coroutine effect and a click lambda, where composition locals cannot be
    // read.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each holder is kept as its own val next to its delegate because submitOffroadPublish needs
    // the holder itself. submitting, errorText and done are read-only delegates here, so only the
    // submit path changes them.
    val difficultyState = remember { mutableStateOf<Difficulty?>(null) }
    var difficulty by difficultyState
    val declaredState = remember { mutableStateOf(false) }
    var declared by declaredState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errorTextState = remember { mutableStateOf<String?>(null) }
    val errorText by errorTextState
    val doneState = remember { mutableStateOf(false) }
    val done by doneState
    // 最近一次发布请求
    val lastAttemptState = remember { mutableStateOf<Pair<OffroadPublishBody, String>?>(null) }
    // 照片草稿
    val photoDraft = remember { routePhotoDraftForShot() }

    // 调试预置:选默认难度并勾选声明。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition. A null preset does nothing,
        // false only fills the form, and true also submits. The assignments come first, so the
        // submit call reads medium and true from difficultyState and declaredState.
        if (debugPreset != null) {
            difficulty = Difficulty.medium
            declared = true
            if (debugPreset) submitOffroadPublish(photoDraft, draft, onNeedLogin, api, ctx, onPublished, difficultyState, declaredState, submittingState, errorTextState, doneState, lastAttemptState, scope)
        }
    }

    // 提交中屏蔽返回
    WtBackHandler(enabled = submitting) {}

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        // While a submit is running, or after it has finished, the header gets null instead of
        // onBack.
        ScreenHeader(title = "发布", onBack = if (submitting || done) null else onBack)

        // The text under the check icon depends on draft.isPaved. return@Column ends this branch
        // early, so in the done state the scrollable form and the bottom bar are never composed.
        if (done) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(56.dp), tint = AppColors.brand)
                Spacer(Modifier.size(14.dp))
                Text("已提交审核", color = AppColors.ink, fontWeight = FontWeight.SemiBold, style = WtType.title)
                Spacer(Modifier.size(8.dp))
                Text(
                    if (draft.isPaved) "审核通过后公开,别人能看到完整路线、一键复刻。"
                    else "审核通过后公开,别人只能看到示意轮廓和入口。",
                    color = AppColors.sub, textAlign = TextAlign.Center, style = WtType.body,
                )
            }
            Box(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 8.dp)) {
                // The finish button reuses onBack. onPublished is only passed into
                // submitOffroadPublish and is never called directly by this composable.
                WildPrimaryButton(text = "完成", onClick = onBack, modifier = Modifier.fillMaxWidth())
            }
            return@Column
        }

        // This scroll state is shared by the form column and PinnedBottomBar, so the bar can react
        // to how far the form is scrolled.
        val scrollState = rememberScrollState()

        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            WtCard {
                Text(text = draft.title, color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Spacer(Modifier.size(4.dp))
                Spacer(Modifier.size(4.dp))
                // A null unpavedPct is passed as 0. For example, a draft with no percentage shows
                // the same line as 0% unpaved.
                ImportSurfaceLine(draft.surface, draft.unpavedPct ?: 0)
                Spacer(Modifier.size(2.dp))
                Text(text = Fmt.kmFine(draft.distanceM), color = AppColors.sub, style = WtType.caption)
            }

            // 难度
            WtCard {
                Text("难度", color = AppColors.sub, style = WtType.caption)
                Spacer(Modifier.size(8.dp))
                // Options are built as (Difficulty, label) pairs from Difficulty.choices. current
                // starts null, so no chip is selected and submit stays disabled until the user
                // picks one.
                ChoiceChips(options = Difficulty.choices.map { it to it.label }, current = difficulty, onPick = { difficulty = it })
            }

            // 本人骑行声明
            WtCard {
                // The toggleable modifier makes the whole row the tap target, with checkbox
                // semantics for accessibility. The icon below only reflects declared and has no
                // click handler of its own.
                Row(
                    Modifier.fillMaxWidth().toggleable(value = declared, role = Role.Checkbox, onValueChange = { declared = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (declared) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                        null,
                        Modifier.size(24.dp),
                        tint = if (declared) AppColors.brand else AppColors.sub,
                    )
                    Spacer(Modifier.size(10.dp))
                    Text("这是我本人骑过的轨迹", color = AppColors.ink, style = WtType.body)
                }
                Spacer(Modifier.size(8.dp))
                Text("请勿发布穿越自然保护区、禁止通行区域的路线;侵权或虚假内容会被删除。", color = AppColors.sub, style = WtType.caption)
            }

            // 照片
            WtCard {
                // The card gets the submittingState holder rather than a plain Boolean, so it
                // always reads the live submit flag.
                offroadPublishPhotoCard(
                    photoDraft = photoDraft, onNeedLogin = onNeedLogin, submitting = submittingState,
                )
            }
        }

        PinnedBottomBar(scrollState = scrollState) {
            // The button is enabled only when all four conditions hold, for example a difficulty
            // is picked, the box is ticked, submitting is false and isUploading is false. The
            // click passes the same arguments as the debug path.
            Column(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The error banner appears above the button only while errorText is non-null. Only
                // submitOffroadPublish can set or clear it.
                errorText?.let { msg -> OffroadErrorBanner(msg) }
                // 照片上传中不允许提交
                WildPrimaryButton(
                    text = if (submitting) "正在提交…" else "提交审核",
                    onClick = {
                        submitOffroadPublish(photoDraft, draft, onNeedLogin, api, ctx, onPublished, difficultyState, declaredState, submittingState, errorTextState, doneState, lastAttemptState, scope)
                    },
                    modifier = Modifier.fillMaxWidth(), enabled = difficulty != null && declared && !submitting && !photoDraft.isUploading,
                )
            }
        }
    }
}
