/*
 * Debug harness composables that put the account, profile, "me", phone-binding and session-gate
 * screens into fixed states so they can be inspected. For most kinds, the account, profile, me and
 * phone-bind harnesses first call StageLoggedIn. It arms DebugNetStub with the requested modes and
 * stages a fixture login in ProfileStore once per composition. If staging is refused, the harness
 * shows FixtureRefused instead of the real screen. Extra state such as the banned flag, sessions,
 * avatar, membership, rider level and routes goes into global stores before the real screen is
 * drawn. The session harnesses instead set SessionExpiry, SessionGate or SessionGateDebug and show
 * SessionGateDialogs under a bare header.
 */
package cn.galnevia.app.ui.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.DebugNetStub
import cn.galnevia.app.data.DeviceId
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.Gender
import cn.galnevia.app.data.Membership
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.OkResult
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.RouteLibrary
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.SessionGateDebug
import cn.galnevia.app.data.SessionInfo
import cn.galnevia.app.data.SessionsResult
import cn.galnevia.app.data.UserProfile
import cn.galnevia.app.data.Vehicle
import cn.galnevia.app.ui.common.PhoneBindHost
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.SessionGateDialogs
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.offroad.OffroadFixture
import cn.galnevia.app.ui.rides.RideCommentsHarness
import cn.galnevia.app.ui.theme.AppColors
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

/**
 * CROWDED_NICK is LONG_NICK with one more character appended, so the crowded kinds get a slightly
 * longer name than longnick.
 */
private const val CROWDED_NICK = "皖南老炮儿一路向南不回头的那个骑手阿杰哥"
private const val LONG_NICK = "皖南老炮儿一路向南不回头的那个骑手阿杰"

/**
 * 写死的会话列表:本机一台,others > 0 时再加一台 iPhone。
 */
fun cannedSessions(others: Int, singleOnline: Boolean = true): SessionsResult {
    // Both sessions' timestamps are offsets from this one captured instant, and toString renders
    // them as ISO-8601 offset strings.
    val now = OffsetDateTime.now()
    val self = SessionInfo(
        "self", true, true, "android", DeviceId.model, DeviceId.appVersion,
        now.minusDays(9).toString(), now.minusSeconds(20).toString()
    )
    // When others is zero or negative, only the local session is returned and 0 is passed as the
    // second argument. Any positive value, e.g. 3, still adds exactly one extra session and passes
    // 1.
    if (others <= 0) return SessionsResult(listOf(self), 0, 2, singleOnline)
    val other = SessionInfo(
        "other", false, false, "ios", "iPhone 15 Pro", "0.4.27",
        now.minusDays(2).toString(), now.minusHours(3).toString()
    )
    return SessionsResult(listOf(self, other), 1, 2, singleOnline)
}

/**
 * 首帧组合时挂上网络桩并摆好登录态;摆不上(本机登着真账号)就卸桩并返回 false。
 */
@Composable
private fun StageLoggedIn(
    vararg modes: DebugNetStub.Mode,
    method: String? = "phone",
    phone: String? = "13800000000",
    profile: UserProfile? = null,
    phoneBound: Boolean? = null,
    maskedPhone: String? = null,
): Boolean {
    // remember runs the arming and staging once, so recompositions reuse the staged result instead
    // of calling stageFixture again.
    val staged = remember {
        DebugNetStub.arm(*modes)
        val ok = ProfileStore.stageFixture(method, phone, profile, hasPhone = phoneBound, phoneMasked = maskedPhone)
        // On refusal the stub is disarmed at once, so it stays armed only while a fixture login is
        // in place.
        if (!ok) DebugNetStub.disarm()
        ok
    }
    // Keyed on Unit, this disarms the stub exactly once when the harness leaves composition,
    // whether or not staging succeeded.
    DisposableEffect(Unit) { onDispose { DebugNetStub.disarm() } }
    return staged
}

@Composable
private fun FixtureRefused() {
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader(title = "夹具未运行", onBack = {})
        Text(
            "先退出真账号再跑夹具",
            Modifier.padding(16.dp),
            color = AppColors.ink,
            style = WtType.body
        )
        Text(
            "本机登录着一个真实账号。夹具里的「退出其他设备 / 改昵称 / 申诉 / 注销 / 退出登录」会带着它的会话打到生产,所以这一屏不摆。",
            Modifier.padding(horizontal = 16.dp),
            color = AppColors.sub,
            style = WtType.sub
        )
    }
}

/**
 * The nickname parameter lets the longnick and crowded kinds reuse the same gender, bio and three
 * vehicles. Only the first vehicle carries a brandKey.
 */
private fun filledProfile(nickname: String = "浙A老王"): UserProfile =
    UserProfile(
        nickname, Gender.male, "浙西摩友 · 周末跑山",
        listOf(
            Vehicle(brand = "宝马", category = "ADV 拉力", model = "R 1300 GS", brandKey = "bmw"),
            Vehicle(brand = "春风 CFMOTO", category = "ADV", model = "450MT"),
            Vehicle(brand = "老李车行改装", category = "复古", model = "SS 300"),
        )
    )

@Composable
fun AccountStatusHarness(kind: String) {
    // appealed also counts as banned, and it is additionally passed as the last argument to
    // AccountStatusScreen.
    val banned = kind == "banned" || kind == "appealed"
    // Keyed on kind, so a new kind reapplies the flag. onDispose is empty, so the flag stays as
    // last set.
    DisposableEffect(kind) {
        SessionGate.debugSetBanned(banned)
        onDispose { }
    }
    // anon stages nothing and only proceeds when no account is logged in, so a real login leads to
    // the refused screen. offline arms the OFFLINE stub mode, and every other kind stages the
    // default phone login.
    val armed = when (kind) {
        "anon" -> !ProfileStore.isLoggedIn()
        "offline" -> StageLoggedIn(DebugNetStub.Mode.OFFLINE)
        else -> StageLoggedIn()
    }
    if (!armed) {
        FixtureRefused()
        return
    }
    // anon/offline 不喂会话列表
    val r = if (kind != "anon" && kind != "offline") cannedSessions(others = 1) else null
    AccountStatusScreen({}, {}, r, kind == "appealed")
}

@Composable
fun ProfileHarness(kind: String) {
    val banned = kind == "banned" || kind == "appealed"
    DisposableEffect(kind) {
        SessionGate.debugSetBanned(banned)
        onDispose { }
    }
    // An empty kind shows ProfileScreen on the device's current state, with no stub, no staged
    // login and the banned flag cleared.
    if (kind.isEmpty()) { ProfileScreen({}, {}); return }

    val stage = when (kind) {
        "offline" -> StageLoggedIn(DebugNetStub.Mode.OFFLINE)
        "filled" -> StageLoggedIn(profile = filledProfile())
        "longnick" -> StageLoggedIn(profile = filledProfile(LONG_NICK))
        "wechat" -> StageLoggedIn(method = "wechat", phone = null)
        "nomethod" -> StageLoggedIn(method = null, phone = null)
        "phoneunbound" -> StageLoggedIn(DebugNetStub.Mode.PHONE_BIND, method = "wechat", phone = null, phoneBound = false)
        "phonebound" -> StageLoggedIn(method = "wechat", phone = null, phoneBound = true, maskedPhone = "153****7756")
        "renamereject" -> StageLoggedIn(DebugNetStub.Mode.RENAME_REJECT, profile = filledProfile())
        "renameok" -> StageLoggedIn(DebugNetStub.Mode.RENAME_OK, profile = filledProfile())
        "logoutok" -> StageLoggedIn(DebugNetStub.Mode.LOGOUT_ALL_OK)
        "deleteok" -> StageLoggedIn(DebugNetStub.Mode.DELETE_OK, profile = filledProfile())
        "avatarunreadable", "avatarunreadablenone" -> {
            val ok = StageLoggedIn(profile = filledProfile())
            // 只有 avatarunreadable 真的放一张本地头像
            if (ok) remember { ProfileStore.setAvatar(if (kind == "avatarunreadable") fixtureAvatarJpeg() else null) }
            ok
        }
        "avataractive", "avatarreviewing", "avatarrejected", "avatarfailed",
        "avatarlocalonly", "avatarcontentrejected", "avatarwechat" -> {
            val ok = StageLoggedIn(profile = filledProfile())
            // 去掉前缀 avatar 后的部分就是要摆的头像状态
            if (ok) remember { ProfileStore.debugStageAvatar(kind.removePrefix("avatar"), fixtureAvatarJpeg()) }
            ok
        }
        else -> StageLoggedIn()
    }

    if (!stage) { FixtureRefused(); return }

    // offline gets no session list, noother gets only the local session, and every other kind gets
    // the two-session list.
    val corner = when (kind) {
        "offline" -> null
        "noother" -> cannedSessions(others = 0)
        else -> cannedSessions(others = 1)
    }
    ProfileScreen(
        {}, {},
        sessions = corner,
        appealed = kind == "appealed",
        avatarError = if (kind.startsWith("avatarunreadable")) "这张图读不出来,换一张试试" else null
    )
    // Any kind starting with "phone" (phoneunbound, phonebound) also draws PhoneBindHost. Only
    // phoneunbound arms the PHONE_BIND stub mode.
    if (kind.startsWith("phone")) PhoneBindHost({})
}

/**
 * 绑手机号流程夹具:phonebind403 让评论接口先回一次「需要绑手机号」,其余走正常评论。
 */
@Composable
fun PhoneBindHarness(name: String) {
    val reject = name == "phonebind403"
    val modes = if (reject) arrayOf(DebugNetStub.Mode.PHONE_BIND, DebugNetStub.Mode.COMMENT_PHONE_REQUIRED_ONCE)
                else          arrayOf(DebugNetStub.Mode.PHONE_BIND, DebugNetStub.Mode.COMMENT_OK)
    // hasPhone is passed as null in the 403 case and as false otherwise. Both cases log in with
    // wechat and no phone.
    val stage = StageLoggedIn(*modes, method = "wechat", phone = null, phoneBound = if (reject) null else false)
    if (!stage) { FixtureRefused(); return }
    // The comment screen's requests go through the stub modes above. PhoneBindHost is emitted
    // after it in the same parent.
    RideCommentsHarness(false)
    PhoneBindHost({})
}

private fun fixtureAvatarJpeg(): ByteArray {
    // 渐变底、无文字的 256×256 JPEG
    val size = 256
    // An ARGB_8888 bitmap is filled with a diagonal gradient from the brand colour at top-left to
    // the warn colour at bottom-right. CLAMP holds the end colours past the gradient line.
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint()
    p.shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(),
        AppColors.brand.toArgb(), AppColors.warn.toArgb(), Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), p)
    val out = ByteArrayOutputStream()
    // JPEG quality 85. The bytes go to ProfileStore as the local avatar.
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
}

@Composable
fun MeHarness(kind: String) {
    // longnick and crowdedbanned also set banned. The effect is keyed on the boolean, so switching
    // between two banned kinds does not reapply it.
    val banned = kind == "banned" || kind == "longnick" || kind == "crowdedbanned"
    DisposableEffect(banned) { SessionGate.debugSetBanned(banned); onDispose { } }

    // An empty kind skips staging and shows whatever real state the device has.
    val stage = when (kind) {
        "" -> true
        "longnick" -> StageLoggedIn(profile = filledProfile(LONG_NICK))
        "crowded", "crowdedbanned" -> {
            val ok = StageLoggedIn(profile = filledProfile(CROWDED_NICK))
            // This runs once and only after a login was staged. The lifetime membership passes
            // null as its second argument, while the member kind passes a date string.
            if (ok) remember {
                RiderStats.debugStageLevel(5, "引路人")
                MembershipStore.debugStageInMemory(Membership("lifetime", null, true, false))
            }
            ok
        }
        "member" -> {
            val ok = StageLoggedIn()
            if (ok) remember {
                MembershipStore.debugStageInMemory(Membership("member", "2027-03-01T12:00:00+08:00", true, false))
            }
            ok
        }
        else -> StageLoggedIn()
    }
    if (!stage) { FixtureRefused(); return }

    // 要灌进内存路线库的条数,-1 表示不灌
    val routeCount = when (kind) {
        "offroad" -> 2
        "nav" -> 5
        "guide" -> 0
        "routes0" -> 0
        "routes2" -> 2
        "routes5" -> 5
        else -> -1
    }
    // remember makes staging happen once, and its true value is never used. guide and routes0
    // stage an empty library rather than leaving the existing one in place.
    if (routeCount >= 0) remember { RouteLibrary.debugStageInMemory(fixtureRoutes(routeCount)); true }
    if (kind == "offroad") {
        // The context is read outside remember, because remember's calculation lambda cannot read
        // composition locals.
        val context = LocalContext.current
        remember { OffroadFixture.stageOnce(context, "offroad-rows"); true }
    }
    // nav shows MeNav over the five staged routes and never reaches MeScreen.
    if (kind == "nav") { MeNav(); return }
    // The footprint is null for "", banned and guide. Every other kind gets the same fixed
    // footprint.
    val fp = if (kind != "" && kind != "banned" && kind != "guide") Footprint(12, 12, 3, 4, emptyList(), 9) else null
    // Only unread3 and unread120 set a count, and 120 tests a large number.
    val unread = when (kind) { "unread3" -> 3; "unread120" -> 120; else -> null }
    MeScreen(unreadCount = unread, footprint = fp)
}

private fun fixtureRoutes(n: Int): List<SavedRoute> {
    // Names and distances cycle modulo 5, so n above five repeats them. For example, i = 5 gives
    // the first name with 186 km.
    val names = listOf("天目山环线", "莫干山 · 阳光山房", "富春江沿线", "千岛湖 · 淳安", "西溪湿地 → 余杭区")
    val distances = listOf(186, 142, 96, 238, 28)
    val now = System.currentTimeMillis()
    return (0 until n).map { i ->
        SavedRoute(
            title = names[i % names.size],
            createdAt = now - i * 86_400_000L * 3,
            points = listOf(AiPlanPt(30.2741, 120.0721, "起点"), AiPlanPt(30.4189, 120.0298, "终点")),
            segmentTypes = listOf("national"),
            distanceKm = distances[i % distances.size],
        )
    }
}

@Composable
fun SessionRevokedHarness() {
    // The revoked flag is set in an effect rather than during composition, and SessionGateDialogs
    // then draws from SessionExpiry.
    DisposableEffect(Unit) {
        SessionExpiry.flagRevoked("evicted_device_limit", "你的账号在另一台设备上登录了,这台已退出登录")
        onDispose { }
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg), Arrangement.Top, Alignment.Start) {
        ScreenHeader(title = "会话已吊销(夹具)", onBack = {})
    }
    SessionGateDialogs({}, {})
}

/**
 * 「账号已暂停」夹具:把会话闸置为封禁且已申诉。
 */
@Composable
fun SessionBannedHarness() {
    // The flag is set once in an effect, and the dialogs below read it from SessionGate.
    DisposableEffect(Unit) {
        SessionGate.debugSetBanned(true, true)
        onDispose { }
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg), Arrangement.Top, Alignment.Start) {
        ScreenHeader(title = "账号已暂停(夹具)", onBack = {})
    }
    SessionGateDialogs({}, {})
}

/**
 * 409 会话冲突夹具:rally 为 true 时模拟「对方正在集结」,否则模拟普通冲突。
 */
@Composable
fun SessionConflictHarness(rally: Boolean = false) {
    // result and pending survive recomposition. pending disables the button while a write is
    // running, so this screen fires one probe at a time.
    val result = remember { mutableStateOf("尚未发起") }
    val pending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Order matters: install the fixture session, clear any expiry, then arm the debug mode, so
    // the probe starts from a logged-in, unexpired state. Changing rally repeats all three steps.
    DisposableEffect(rally) {
        ProfileStore.installFixtureSession()
        SessionExpiry.clear()
        SessionGateDebug.arm(if (rally) SessionGateDebug.Mode.RALLY else SessionGateDebug.Mode.CONFLICT)
        onDispose { }
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg), Arrangement.Top, Alignment.Start) {
        ScreenHeader(title = if (rally) "409 · 对方正在集结(夹具)" else "409 不清会话(夹具)", onBack = {})
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            WtCard(padding = 16.dp) {
                Text(
                    text = "点下面的按钮发一次写请求,再看下方证据。",
                    style = WtType.body, color = AppColors.ink
                )
            }
            WildPrimaryButton(
                text = if (pending.value) "发送中…" else "发一次写请求",
                enabled = !pending.value,
                onClick = {
                    pending.value = true
                    result.value = "进行中…"
                    scope.launch {
                        // runCatching turns a thrown failure into the failure text with the
                        // exception's message, and success shows the OkResult's toString.
                        result.value = runCatching { SessionGateDebug.fireWrite() }
                            .fold({ "完成:$it" }, { "失败:${it.message}" })
                        // This runs after fold handles either outcome, so the button is re-enabled
                        // on success and on failure.
                        pending.value = false
                    }
                }
            )
            // 每次重组直接读内存里的会话、闸与结果
            WtCard(padding = 16.dp) {
                // These reads come straight from the global stores. Setting result and pending
                // after the write forces a recomposition that reads them again.
                Evidence("① 本地会话", if (ProfileStore.isLoggedIn()) "仍在(未被清)" else "已被清掉 ← 这就是那个 bug")
                Evidence("① 重登弹窗 needsLogin", if (SessionExpiry.needsLogin) "true ← 这就是那个 bug" else "false")
                Evidence("② 当前弹的是", promptName(SessionGate.prompt))
                Evidence("③ 探针命中次数", "${SessionGateDebug.probeHits}(2 = 重试真的发生了)")
                Evidence("③ 结果", result.value)
            }
        }
    }
    SessionGateDialogs({}, {})
}

/**
 * The when has no else branch, so a new Prompt variant needs a branch here. Confirm is matched by
 * type and DeniedRally by equality.
 */
private fun promptName(p: SessionGate.Prompt?): String = when (p) {
    null -> "(无)"
    is SessionGate.Prompt.Confirm -> "这个账号正在另一台设备上使用"
    SessionGate.Prompt.DeniedRally -> "对方正在集结中"
}

@Composable
private fun Evidence(title: String, value: String) {
    // The label and value sit 8dp apart and are top-aligned, so a value that wraps keeps its first
    // line level with the label.
    Row(Modifier.padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        Text(title, color = AppColors.sub, fontSize = 12.sp)
        Text(value, color = AppColors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 调试:发一次写请求(POST v1/debug/probe-write),看会话闸对它的处理。 */
private suspend fun SessionGateDebug.fireWrite(): OkResult = Api.service.debugProbeWrite()
