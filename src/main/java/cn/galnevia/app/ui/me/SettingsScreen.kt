/*
 * Builds the settings screen as a scrolling column of titled groups with a version and notice
 * footer, and writes each switch change straight into shared objects such as ScreenAwake,
 * HighRefresh and SupplyCapsulePrefs. SettingsScreen leaves navigation to the callbacks its caller
 * passes in. It keeps only local flags for the policy dialog and the guide dialog, and composes
 * those dialogs after the main column when the flags are set. VersionLine handles taps on the
 * footer. Each tap may start a throttled manual update check and, when NaviDebug is available,
 * counts toward toggling the hidden debug entry. SettingsHarness first moves NaviDebug into the
 * requested unlock state and then shows the screen with the test overrides.
 */
package cn.galnevia.app.ui.me

import android.app.Activity
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EvStation
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Speed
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.data.AlongRowsLogic
import cn.galnevia.app.data.AppUpdatePolicy
import cn.galnevia.app.data.AppUpdater
import cn.galnevia.app.data.DistChannel
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.SupplyCapsule
import cn.galnevia.app.navi.SupplyCapsulePrefs
import cn.galnevia.app.navi.voice.TtsConfig
import cn.galnevia.app.ui.common.BackgroundRunGuideHost
import cn.galnevia.app.ui.common.EntryRow
import cn.galnevia.app.ui.common.HighRefresh
import cn.galnevia.app.ui.common.ScreenAwake
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SwitchRow
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.rememberBackgroundRunGuide
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.map.keepNoticeSegments
import cn.galnevia.app.ui.onboarding.PolicyDialog
import cn.galnevia.app.ui.onboarding.PolicyDoc
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/** 设置页 */
@Composable
fun SettingsScreen(
  onBack: () -> Unit,
  onPrivacy: () -> Unit = {},
  onBlockedUsers: () -> Unit = {},
  onHelp: () -> Unit = {},
  onDebug: () -> Unit = {},
  onNaviVoice: () -> Unit = {},
  onMembership: () -> Unit = {},
  /** 测试注入补给舱能力:null = 走真实 MembershipStore / true = 强制直达开关 / false = 强制锁态入口 */
  forcePaid: Boolean? = null,
  /** 强制显示高刷新率开关 */
  showHighRefresh: Boolean = false,
) {
  val ctx = LocalContext.current
  // The safe cast gives null when the context is not an Activity, and then window is null too;
  // that null window is what ScreenAwake and HighRefresh receive below.
  val activity = ctx as? Activity
  val window = activity?.window
  // The state is seeded once from the shared value and has no remember key, so the switch handlers
  // below must update both the local state and the shared value to keep them in step.
  val keepAwake = remember { mutableStateOf(ScreenAwake.alwaysOn) }
  val highRefresh = remember { mutableStateOf(HighRefresh.enabled) }
  // 设备不支持高刷时隐藏开关;测试可强制显示
  val hrAvailable = remember(window) { HighRefresh.available(window) }
  // The test flag wins through the OR: showHighRefresh = true with hrAvailable = false still shows
  // the switch.
  val showHR = showHighRefresh || hrAvailable
  // 当前打开的政策文档
  val policyDoc = remember { mutableStateOf<PolicyDoc?>(null) }
  val showBackgroundGuide = remember { mutableStateOf(false) }
  val uriHandler = LocalUriHandler.current
  // The guide state is created here and handed to its host on the next line; the 后台运行 row later
  // calls open() on this same object.
  val backgroundGuide = rememberBackgroundRunGuide()
  BackgroundRunGuideHost(backgroundGuide)
  Column(Modifier.fillMaxSize().background(AppColors.bg)) {
    ScreenHeader("设置", onBack)
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).wtMaxContentWidth(640.dp)
        .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
      // 通用:屏幕常亮 · 高刷新率 · 后台运行
      SettingsGroup("通用") {
        SwitchRow(
          Icons.Filled.LightMode,
          "保持屏幕常亮",
          "打开野径时屏幕不自动熄灭。关掉后,导航、记录轨迹、集结骑行中仍会保持常亮。",
          keepAwake.value,
        ) {
          // The order matters: the local state redraws the switch, the shared flag records the
          // choice, and apply then pushes it to the current window.
          keepAwake.value = it
          ScreenAwake.alwaysOn = it
          ScreenAwake.apply(window)
        }
        // 高刷新率:仅支持的机型显示
        if (showHR) {
          SwitchRow(Icons.Filled.Speed, "高刷新率", "画面更流畅,更费电", highRefresh.value) {
            highRefresh.value = it
            HighRefresh.enabled = it
            HighRefresh.apply(window)
          }
        }
        // 后台运行:打开后台运行引导
        EntryRow(Icons.Filled.BatteryFull, "后台运行", "骑行中切到后台也继续定位") { backgroundGuide.open() }
      }
      // 导航:导航语音 + 补给舱(会员直接开关,否则进会员页)
      SettingsGroup("导航") {
        EntryRow(Icons.Filled.RecordVoiceOver, "导航语音", TtsConfig.currentLabel, onClick = onNaviVoice)
        // The single wantsCharge result picks both the icon and the title, so the two always
        // match.
        val wantsCharge = AlongRowsLogic.wantsCharge()
        val capsuleIcon = if (wantsCharge) Icons.Filled.EvStation else Icons.Filled.LocalGasStation
        val capsuleTitle = SupplyCapsule.switchTitle(wantsCharge)
        // A non-null forcePaid overrides the membership check. Paid gives a live switch bound to
        // SupplyCapsulePrefs.on; unpaid gives a locked entry that only routes to onMembership.
        if (forcePaid ?: MembershipStore.isPaid) {
          SwitchRow(
            capsuleIcon,
            capsuleTitle,
            checked = SupplyCapsulePrefs.on,
            onChange = { SupplyCapsulePrefs.on = it },
          )
        } else {
          EntryRow(
            capsuleIcon,
            capsuleTitle,
            trailing = { Icon(Icons.Filled.Lock, contentDescription = null, tint = AppColors.sub) },
            onClick = onMembership,
          )
        }
      }
      // 账号与隐私:隐私与权限 · 黑名单
      SettingsGroup("账号与隐私") {
        EntryRow(Icons.Filled.PrivacyTip, "隐私与权限", "位置共享 · 系统权限", onClick = onPrivacy)
        EntryRow(Icons.Filled.PersonOff, "黑名单", onClick = onBlockedUsers)
      }
      SettingsGroup("帮助") {
        EntryRow(Icons.Filled.Info, "帮助与反馈", onClick = onHelp)
        // This flag opens GuideDialog at the end of SettingsScreen. It is separate from
        // backgroundGuide, which the 后台运行 row opens.
        EntryRow(Icons.Filled.Lightbulb, "使用指南", onClick = { showBackgroundGuide.value = true })
        // There is one row per PolicyDoc entry, in declaration order. Tapping a row stores that
        // doc, and the policyDoc check after the column turns it into a PolicyDialog.
        PolicyDoc.entries.forEach { doc ->
          EntryRow(Icons.Filled.Description, doc.title, onClick = { policyDoc.value = doc })
        }
      }
      // 隐藏的导航验证入口(连点版本号解锁)
      if (NaviDebug.available && NaviDebug.unlocked) {
        // The row appears only when NaviDebug is both available and unlocked; taps on the version
        // line flip the unlocked state.
        EntryRow(
          Icons.Filled.BugReport,
          "导航验证",
          "模拟导航 · 自动触发换段 · 最近一次导航记录",
          onClick = onDebug,
        )
      }
      // 版本号与落款在列表末尾(底部居中)
      Column(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // 版本号 + 连点解锁隐藏的导航验证入口
        VersionLine()
        // 公司信息与 ICP 备案号
        Text(
          "示例数码工作室",
          color = AppColors.sub,
          fontSize = 11.sp,
        )
        Text(
          "ICP备00000000号-1",
          color = AppColors.sub.copy(alpha = 0.85f),
          fontSize = 11.sp,
          textDecoration = TextDecoration.Underline,
          modifier = Modifier.clickable { uriHandler.openUri("https://beian.miit.gov.cn") },
        )
        // 中国地图审批声明:由 RemoteConfig(mapApprovalNotice)下发
        val mapNotice = keepNoticeSegments(RemoteConfig.mapApprovalNotice)
        // The notice text comes from RemoteConfig through keepNoticeSegments, so what it shows
        // follows the remote config.
        Text(
          mapNotice,
          color = AppColors.sub,
          fontSize = 11.sp,
          textAlign = TextAlign.Center,
          modifier = Modifier.padding(horizontal = 16.dp),
        )
      }
    }
  }
  // Both dialogs are composed outside the scrolling column. Each dismiss callback clears its own
  // flag, which removes the dialog on the next recomposition.
  policyDoc.value?.let { doc -> PolicyDialog(doc) { policyDoc.value = null } }
  if (showBackgroundGuide.value) GuideDialog { showBackgroundGuide.value = false }
}

/**
 * Lays out a caption-styled title above its content with 8dp spacing. It is the shared wrapper for
 * each group in SettingsScreen.
 */
@Composable
private fun SettingsGroup(title: String, content: @Composable () -> Unit) {
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(title, color = AppColors.sub, style = WtType.caption, modifier = Modifier.padding(start = 4.dp))
    content()
  }
}

/**
 * 设置页版本号行:弱化样式 + 自更新渠道手动检查更新;
 * 导航验证可用时连点可解锁/收起隐藏入口
 */
@Composable
private fun VersionLine() {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // tapCount counts taps toward the NaviDebug toggle. checking blocks a second refresh while one
  // is in flight. A lastCheckAt of 0 means no manual check has run yet.
  var tapCount by remember { mutableStateOf(0) }
  var checking by remember { mutableStateOf(false) }
  var lastCheckAt by remember { mutableStateOf(0L) }
  // 仅在导航验证可用时计连点
  val unlockAvailable = NaviDebug.available
  val selfUpdate = DistChannel.selfUpdate
  // latest is computed again on every composition from the config held at that moment, and is
  // always null outside the self-update channel.
  val latest = if (selfUpdate) {
    // A release is offered only when its versionCode is greater than this build's.
    RemoteConfig.androidLatest?.takeIf { AppUpdatePolicy.isNewer(it.versionCode, BuildConfig.VERSION_CODE) }
  } else null

  // 已知有新版直接进更新页;否则节流 3 秒 + 检查中不重复发起
  fun checkForUpdate() {
    if (!selfUpdate) return
    // When a newer release is already known, the tap opens the updater straight away and skips
    // both the network and the throttle.
    if (latest != null) {
      AppUpdater.openManual(latest)
      return
    }
    val nowTap = SystemClock.elapsedRealtime()
    // Example: a first check at 10000 ms sets lastCheckAt. A tap at 12000 ms is 2000 ms later and
    // is ignored. A tap at 13500 ms passes. The 0L test exempts the very first tap.
    if (checking || (lastCheckAt != 0L && nowTap - lastCheckAt < 3000L)) return
    // Both fields are set before launch, so taps that arrive while the coroutine runs are rejected
    // by the guard above.
    lastCheckAt = nowTap
    checking = true
    scope.launch {
      val ok = RemoteConfig.refresh(true)
      // checking is cleared before the outcome is handled, so a failed refresh still lets the next
      // tap retry once the 3-second window has passed.
      checking = false
      // This re-reads androidLatest after the refresh because `latest` was computed from the
      // config held at composition time. It uses the same comparison as above.
      val pending = RemoteConfig.androidLatest?.takeIf { AppUpdatePolicy.isNewer(it.versionCode, BuildConfig.VERSION_CODE) }
      // A newer release opens the updater. Otherwise ok picks the toast: true means no newer
      // version, false means the refresh failed.
      if (pending != null) AppUpdater.openManual(pending)
      else Toast.makeText(ctx, if (ok) "已是最新版本" else "没能检查更新,检查网络后重试", Toast.LENGTH_SHORT).show()
    }
  }

  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(
      // 版本名与 versionCode 都露出;新版判定按 versionCode
      "当前版本 0.4.90(137)",
      color = AppColors.sub,
      fontSize = 11.sp,
      modifier = Modifier.clip(RoundedCornerShape(8.dp))
        .clickable {
          // Every tap calls checkForUpdate before counting. While an update is known, each unlock
          // tap also opens the updater.
          checkForUpdate()
          if (unlockAvailable) {
            tapCount += 1
            // The returned value is the number of taps left. At 0 the state has toggled, so
            // tapCount restarts from 0 and the toast reads the new NaviDebug.unlocked value.
            val left = NaviDebug.toggleUnlockTap(tapCount)
            if (left == 0) {
              tapCount = 0
              Toast.makeText(
                ctx,
                if (NaviDebug.unlocked) "导航验证已打开(在上面的入口)" else "导航验证已收起",
                Toast.LENGTH_SHORT,
              ).show()
            } else if (left <= 2) {
              // Hints appear only when 1 or 2 taps remain; earlier taps give no feedback.
              Toast.makeText(ctx, "再点 $left 次", Toast.LENGTH_SHORT).show()
            }
          }
        }
        .padding(horizontal = 10.dp, vertical = 6.dp),
    )
    // 检测到新版 → 版本号旁露出更新键(仅自更新渠道)
    if (latest != null) {
      // This button exists only when latest is non-null, which needs the self-update channel and a
      // newer versionCode. It opens that same release.
      Text(
        "更新到 ${latest.versionName}",
        color = AppColors.brand,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
          .clickable { AppUpdater.openManual(latest) }
          .padding(horizontal = 8.dp, vertical = 6.dp),
      )
    }
  }
}

/** 测试入口:按 debugUnlocked 切换导航验证的解锁状态 */
@Composable
fun SettingsHarness(
  debugUnlocked: Boolean,
  highRefresh: Boolean = false,
  forcePaid: Boolean? = null,
) {
  // The effect reruns when debugUnlocked changes. Each call runs only when the current state
  // differs, because toggleUnlockTap flips the state rather than setting it.
  LaunchedEffect(debugUnlocked) {
    if (debugUnlocked && !NaviDebug.unlocked) NaviDebug.toggleUnlockTap(7)
    if (!debugUnlocked && NaviDebug.unlocked) NaviDebug.toggleUnlockTap(7)
  }
  // Only the test overrides are passed through, and every navigation callback keeps its empty
  // default.
  SettingsScreen(onBack = {}, showHighRefresh = highRefresh, forcePaid = forcePaid)
}
