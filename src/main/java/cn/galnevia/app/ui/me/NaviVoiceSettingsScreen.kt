/*
 * Shows a screen for picking the navigation voice. It lists the cloud voices from the current
 * TtsConfig snapshot, followed by one system-voice row. A selection is written to TtsConfig.chosen
 * unless the voice is locked, in which case the screen calls onMembership. Each row has a preview
 * button, and the shared playing and hint states make sure only one row shows a stop icon at a
 * time and that a preview error shows up below the card. A debug harness stages the session,
 * membership and snapshot, then opens the same screen.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.navi.voice.TtsConfig
import cn.galnevia.app.navi.voice.VoicePreview
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.wtCardShape
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors

/**
 * 导航语音选择：列出 TtsConfig 快照里的云语音和系统语音，点行选中，点右侧按钮试听。
 * 会员专属声音在未开通时带锁标，点选时转到 onMembership。
 */
@Composable
fun NaviVoiceSettingsScreen(onBack: () -> Unit, onMembership: () -> Unit = {}) {
    val context = LocalContext.current
    // The player is kept across recompositions and released in onDispose when the screen leaves
    // composition, so a preview that is still playing does not outlive the screen.
    val preview = remember { VoicePreview(context) }
    DisposableEffect(Unit) { onDispose { preview.release() } }

    // 当前选中：null=从未选过，"system"=系统语音，其它=云语音 id。
    var chosen by remember { mutableStateOf<String?>(TtsConfig.chosen) }
    // Holds the id of the row whose preview is running, or null; rows compare against it to show
    // the stop icon.
    var playing by remember { mutableStateOf<String?>(null) }
    // Holds the error text from the last failed preview, and is cleared on any new selection or
    // preview.
    var hint by remember { mutableStateOf<String?>(null) }
    // Both values are read fresh on each recomposition rather than held in state, so locks and the
    // recommended default follow the current config.
    val snap = TtsConfig.snap
    val open = TtsConfig.memberVoicesOpenNow

    // 锁定的声音转去开通会员，否则保存为当前选择
    fun choose(id: String, locked: Boolean) {
        // A locked tap clears the hint but leaves chosen and TtsConfig.chosen untouched.
        hint = null
        if (locked) {
            onMembership()
            return
        }
        // Writes to the local state, which drives recomposition, and to TtsConfig.chosen, so both
        // stay in step.
        chosen = id
        TtsConfig.chosen = id
    }

    // 再点同一项停止试听；播完或失败时清掉播放态，失败信息作为提示显示
    fun togglePreview(id: String) {
        if (playing == id) {
            preview.stop()
            playing = null
            return
        }
        // Starting a different voice replaces the playing id, so only the new row shows the stop
        // icon.
        playing = id
        hint = null
        // The callback clears playing only if it still matches this id, so a late callback from an
        // earlier preview cannot reset a newer one. For example, if A is playing and then B
        // starts, A's callback sees B and leaves it alone. Errors are shown no matter which
        // preview they came from.
        preview.play(id, SAMPLE) { error ->
            if (playing == id) playing = null
            if (error != null) hint = error
        }
    }

    // 当前生效的选择（含"从未选过"的默认推荐），决定哪一行高亮
    val selected = when {
        // An explicit "system" is kept as is; any other value, including null, is resolved by
        // TtsConfig.wanted, and a null result falls back to highlighting the system row.
        chosen == "system" -> "system"
        else -> TtsConfig.wanted(snap, chosen, open)?.id ?: "system"
    }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("导航语音", onBack)
        // The content scrolls, with its width capped at 640dp and 14dp of padding inside.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).wtMaxContentWidth(640.dp).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(Modifier.fillMaxWidth(), shape = wtCardShape, color = AppColors.card) {
                Column {
                    // 云语音行
                    snap.voices.forEach { v ->
                        val sex = when (v.sex) { "male" -> "男声"; "female" -> "女声"; else -> "" }
                        val badge = if (v.id == snap.defaultVoice) "默认" else ""
                        // Empty parts are dropped before joining, so a male default voice reads
                        // "男声 · 默认" and a voice with neither gives "", which VoiceRow hides.
                        val subtitle = listOf(sex, badge).filter { it.isNotEmpty() }.joinToString(" · ")
                        // The lambda below captures this value, so a tap acts on the lock state
                        // from the latest composition.
                        val locked = TtsConfig.locked(v, open)
                        VoiceRow(
                            title = v.label,
                            subtitle = subtitle,
                            selected = selected == v.id,
                            showMember = v.member,
                            locked = locked,
                            playing = playing == v.id,
                            onSelect = { choose(v.id, locked) },
                            onPreview = { togglePreview(v.id) },
                        )
                        // A divider follows every cloud row, including the last one, which
                        // separates it from the system row. The 48dp inset is the 12dp start
                        // padding plus the 24dp icon plus the 12dp spacer, so the line starts
                        // under the title text.
                        HorizontalDivider(
                            color = AppColors.sub.copy(alpha = 0.18f),
                            modifier = Modifier.padding(start = 48.dp),
                        )
                    }
                    // 系统语音行
                    VoiceRow(
                        title = "系统语音",
                        subtitle = "不联网也能用",
                        selected = selected == "system",
                        showMember = false,
                        locked = false,
                        playing = playing == "system",
                        onSelect = { choose("system", false) },
                        onPreview = { togglePreview("system") },
                    )
                }
            }
            // Shown only while a preview error is pending.
            hint?.let {
                // 试听失败的提示
                Text(it, style = WtType.caption, color = AppColors.sub, modifier = Modifier.padding(horizontal = 4.dp))
            }
            Text(
                TtsConfig.settingsFooter(snap),
                fontSize = 11.sp,
                color = AppColors.sub,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * With mergeDescendants, screen readers announce a single description for the whole mark; the lock
 * icon has a null description. A locked mark shows a lock and a grey pill, and an unlocked mark
 * shows only a brand-colored pill.
 */
@Composable
fun MemberMark(locked: Boolean, label: String = "会员音色") {
    Row(
        Modifier.semantics(mergeDescendants = true) {
            contentDescription = if (locked) "$label,开通会员后可用" else label
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (locked) {
            Icon(Icons.Filled.Lock, null, Modifier.size(13.dp), tint = AppColors.sub)
            Spacer(Modifier.size(4.dp))
        }
        Text(
            "会员",
            modifier = Modifier
                .background(if (locked) AppColors.sub else AppColors.brand, CircleShape)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = AppColors.card,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 12.sp,
        )
    }
}

/**
 * Each row has two separate tap targets: the left area selects the voice, and the right button
 * previews it.
 */
@Composable
private fun VoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    showMember: Boolean,
    locked: Boolean,
    playing: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // 左侧：选中态 + 名字；点这块=选中这个声音（试听不改选中——先听后选）
        Row(
            Modifier
                .weight(1f)
                .clickable(role = Role.RadioButton, onClick = onSelect)
                .semantics { this.selected = selected }   // 选中态走语义
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                null,
                Modifier.size(24.dp),
                tint = if (selected) AppColors.brand else AppColors.sub,
            )
            Spacer(Modifier.size(12.dp))
            // The weight lets the text column take the free space, which pushes the member mark to
            // the right edge of the selectable area.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, color = AppColors.ink)
                if (subtitle.isNotEmpty()) Text(subtitle, fontSize = 11.sp, color = AppColors.sub)
            }
            if (showMember) MemberMark(locked)
        }
        // 右侧：试听（先听后选）
        IconButton(
            onClick = onPreview,
            modifier = Modifier.semantics {
                // The description changes with the playing state so screen readers announce stop
                // or preview to match the icon.
                contentDescription = if (playing) "停止试听" else "试听$title"
            },
        ) {
            Icon(
                if (playing) Icons.Filled.StopCircle else Icons.Filled.PlayCircle,
                null,
                Modifier.size(28.dp),
                tint = AppColors.brand,
            )
        }
    }
}

/**
 * A fixed voice list that the harness installs as the snapshot's voices; "qingxin" is also named
 * as the snapshot default at the staging call below.
 */
val LiveVoices = listOf(
    TtsConfig.Voice("qingxin", "小径", "female", false),
    TtsConfig.Voice("xiaohe", "小鹿", "female", true),
    TtsConfig.Voice("vivi", "阿岚", "female", true),
    TtsConfig.Voice("chenwen", "老周", "male", true),
    TtsConfig.Voice("yunzhou", "阿川", "male", true),
)

// 调试入口：预灌登录态、会员档位和语音列表后打开设置页；mode 决定会员档位与预选声音。
@Composable
fun NaviVoiceHarness(mode: String = "navivoice") {
    // Staging runs only once per entry into composition, and TtsConfig.chosen must be set before
    // the screen's remember reads it as the starting selection. The true result only serves as the
    // remembered value.
    remember {
        ProfileStore.debugStageSession("debug-token")
        // The last argument is true only when mode is "navivoice-open".
        MembershipStore.debugStageInMemory(Membership("free", null, false, false, false, null, false, null, null, false, mode == "navivoice-open"))
        TtsConfig.debugSet(TtsConfig.Snapshot(true, false, 0, 0, "qingxin", LiveVoices, ""))
        // Mode "navivoice" simulates never having chosen; every other mode preselects "xiaohe".
        TtsConfig.chosen = if (mode == "navivoice") null else "xiaohe"      // 非默认档：当前=小鹿
        true
    }
    // Both callbacks do nothing here, so a tap on a locked voice has no visible effect in the
    // harness.
    NaviVoiceSettingsScreen(onBack = {})
}

/**
 * The same text is spoken for every voice preview.
 */
private const val SAMPLE = "前方300米右转,进入G318国道"
