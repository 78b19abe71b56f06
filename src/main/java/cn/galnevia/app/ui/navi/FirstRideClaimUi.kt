/*
 * Renders the first-ride claim UI from a shared FirstRideClaimModel: an inline status card, a
 * full-screen celebration once a claim succeeds, and a dialog that resumes a parked claim.
 * FirstRideClaimCard picks a layout from model.phase. It hands claimable states to ClaimBox and
 * blocked ones to QuietBox, and every claim or retry control calls model.tapClaim().
 * FirstRideCelebration shows a naming choice through NameOption, which reads model.choice, saving
 * and saveFailed and writes through model.pickName, and it can open FirstRideShareSheet.
 * FirstRideResumeHost asks FirstRideSession for a parked model only when logged in, then
 * FirstRideResumeLayer shows either the celebration or a phase dialog and ends the session through
 * onClose.
 */
package cn.galnevia.app.ui.navi

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.share.FirstRideShareSheet
import cn.galnevia.app.ui.theme.AppColors

/**
 * 首骑的 UI:详情页里的状态卡、申领成功时的全屏庆祝、以及恢复挂起申领时的弹窗。
 */
// --- 详情页里的状态卡 ---

@Composable
fun FirstRideClaimCard(
    model: FirstRideClaimModel,
    onShare: () -> Unit, // 点「晒首骑」
    modifier: Modifier = Modifier,
) {
    // The phase is bound to a local so the `is` branches can smart-cast it and read message, line
    // or reason. Hidden and Checking compose nothing, so the card takes no space while the check
    // runs.
    when (val phase = model.phase) {
        FirstRideClaimPhase.Hidden, FirstRideClaimPhase.Checking -> { /* 不出声 */ }
        // Ready and Claiming share one box. The claiming flag disables the button and swaps its
        // label for a spinner, so the card does not jump when the phase flips.
        FirstRideClaimPhase.Ready, FirstRideClaimPhase.Claiming ->
            ClaimBox(model, claiming = model.phase == FirstRideClaimPhase.Claiming, modifier = modifier)
        // Drops both the button and the upload note, because a signed-out ride cannot be claimed
        // from here. The message tells the user to log in and ride it again.
        FirstRideClaimPhase.SignedOutRide ->
            ClaimBox(model, claiming = false, modifier = modifier,
                message = "登录后用一键复刻骑完它,就能申领首骑。", withButton = false, withNote = false)
        // Expired keeps the default button, so its label falls to the loggedIn check in ClaimBox.
        // When loggedIn is false it reads "重新登录后申领"; the upload note is hidden.
        FirstRideClaimPhase.Expired ->
            ClaimBox(model, claiming = false, modifier = modifier,
                message = "登录已过期", withNote = false)
        is FirstRideClaimPhase.Won -> Row(
            modifier.fillMaxWidth().background(AppColors.brand.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon is decorative (null contentDescription); the text beside it carries the
            // meaning.
            Icon(Icons.Filled.SportsScore, contentDescription = null, modifier = Modifier.size(18.dp),
                tint = AppColors.brand)
            // weight(1f) makes the text take the free width, pushing the share pill to the row's
            // end.
            Text("你是这条路的首骑", color = AppColors.brand, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // 晒卡按钮
            Box(Modifier.height(32.dp).background(AppColors.brand, CircleShape)
                .clickable { onShare() }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                Text("晒首骑", color = AppColors.onScrim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        is FirstRideClaimPhase.Taken ->
            QuietBox(phase.message, phase.line, modifier)
        is FirstRideClaimPhase.Rejected ->
            QuietBox(null, phase.reason, modifier)
        is FirstRideClaimPhase.Limited ->
            QuietBox(null, phase.message, modifier)
        // The retry button calls the same model.tapClaim() as the main claim button, so the model
        // decides what a retry does.
        FirstRideClaimPhase.NetworkFailed -> Column(
            modifier.fillMaxWidth().background(AppColors.card, RoundedCornerShape(14.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.SportsScore, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = AppColors.sub)
                Text("网络不好,没申领上。", color = AppColors.ink, fontSize = 15.sp)
            }
            OutlinedButton(
                onClick = { model.tapClaim() },
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),  // 次级重试按钮;主按钮在 ClaimBox 里是 46dp
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, AppColors.brand),
            ) { Text("重试", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = AppColors.brand) }
        }
    }
}

/** 该领首骑 / 申领中那两态(共用一块盒子,按钮在申领中转圈)。 */
@Composable
private fun ClaimBox(
    model: FirstRideClaimModel, claiming: Boolean, modifier: Modifier,
    message: String = "你刚骑完它,申领后你就是第一个骑完的人。",
    withButton: Boolean = true, withNote: Boolean = true,
) {
    // Background is applied before padding, so the tinted rounded area includes the 14dp inset.
    Column(
        modifier.fillMaxWidth().background(AppColors.brand.copy(alpha = 0.08f), RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.SportsScore, contentDescription = null, modifier = Modifier.size(22.dp), tint = AppColors.brand)
            Text("这条路还没有首骑", color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(message, color = AppColors.ink, fontSize = 15.sp)
        // The note explains the upload that tapClaim triggers; callers that hide the button
        // usually hide it too.
        if (withNote) {
            Text("申领会上传这一趟的轨迹摘要用于核验,核验完即删除。", color = AppColors.sub, fontSize = 11.sp, lineHeight = 15.sp)
        }
        if (withButton) {
            // enabled = !claiming blocks a second tapClaim while verification runs. The disabled
            // colors keep the brand fill at 60% alpha, so the button only dims.
            Button(
                onClick = { model.tapClaim() }, enabled = !claiming,
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.brand, contentColor = AppColors.onScrim,
                    disabledContainerColor = AppColors.brand.copy(alpha = 0.6f), disabledContentColor = AppColors.onScrim),
                elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
            ) {
                // The spinner and its 8dp gap exist only while claiming and sit before the label.
                if (claiming) { CircularProgressIndicator(Modifier.size(18.dp), color = AppColors.onScrim, strokeWidth = 2.dp); Spacer(Modifier.size(8.dp)) }
                // Label priority is claiming first, then login state. For example, claiming with
                // loggedIn false still shows "核验中…".
                Text(if (claiming) "核验中…" else if (model.loggedIn) "申领首骑" else "重新登录后申领",
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 不能申领的状态(已被占 / 被拒 / 限流):用灰字说明。 */
@Composable
private fun QuietBox(title: String?, line: String, modifier: Modifier) {
    // Top alignment keeps the icon beside the first text line when the message wraps to several
    // lines.
    Row(modifier.fillMaxWidth().background(AppColors.card, RoundedCornerShape(14.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.SportsScore, contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.sub)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Title is skipped when null or empty. Rejected and Limited pass null, and Taken
            // passes its message, which may be empty.
            if (!title.isNullOrEmpty()) Text(title, color = AppColors.ink, fontSize = 15.sp)
            // An empty line is skipped too; if both are empty only the icon remains.
            if (line.isNotEmpty()) Text(line, color = AppColors.sub, fontSize = 12.sp)
        }
    }
}

// --- 庆祝全屏 ---

/** 申领成功后的全屏庆祝。 */
@Composable
fun FirstRideCelebration(model: FirstRideClaimModel, firstRide: FirstRide, routeTitle: String, onDone: () -> Unit) {
    // canShowName 为假时不显示署名选择。
    val canName = remember { firstRide.canShowName }
    // Formatting reruns only when firstRide.date changes, not on every recomposition.
    val dateText = remember(firstRide.date) { FirstRideDate.text(firstRide.date) }
    // Sheet visibility is local state, so it resets if the celebration leaves composition.
    var showShareSheet by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // 进场时图标从 0.6 弹到 1。
    var appeared by remember { mutableStateOf(false) }
    // Runs once after the first composition, so the icon starts at 0.6 and animates up instead of
    // appearing at full size.
    androidx.compose.runtime.LaunchedEffect(Unit) { appeared = true }
    // A damping ratio of 0.62 is below 1, so the scale overshoots slightly past 1 before settling.
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (appeared) 1f else 0.6f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.62f, stiffness = 400f), label = "firstRideFlag")

    // Trimmed so a whitespace-only nickname counts as empty and the named option falls back to the
    // generic wording.
    val myNick = cn.galnevia.app.data.ProfileStore.nickname.trim()
    BackHandler { onDone() }   // 返回 = 点完成
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(AppColors.brand, AppColors.brandDark, AppColors.ink)))
            .pointerInput(Unit) { detectTapGestures { } },   // 拦掉点击,不让它落到下面的界面
    ) {
        // safeDrawingPadding keeps both the text and the bottom buttons clear of system bars and
        // cutouts.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 28.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 内容放进可滚动区,长标题也不会把底部按钮挤出屏幕。
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Only this inner column scrolls. The weight(1f) box above bounds its height, so
                // the button column below always stays on screen.
                Column(
                    Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Filled.SportsScore, contentDescription = null,
                        modifier = Modifier.size(88.dp).scale(scale), tint = AppColors.onScrim)
                    Text("首骑", fontSize = 52.sp, fontWeight = FontWeight.ExtraBold,
                        color = AppColors.onScrim, modifier = Modifier.padding(top = 18.dp))
                    // A long title is cut to two lines with an ellipsis inside the 《》 marks.
                    Text("《$routeTitle》", fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                        color = AppColors.onScrim, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
                    Text("你是第一个骑完这条路的人", fontSize = 16.sp, color = AppColors.onScrimSub, modifier = Modifier.padding(top = 10.dp))
                    Text(dateText, fontSize = 14.sp, color = AppColors.onScrimSub, modifier = Modifier.padding(top = 4.dp))

                    // 署名选择:留名或匿名。
                    if (canName) {
                        Column(Modifier.padding(top = 28.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("首骑要怎么显示?", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = AppColors.onScrim)
                            // For example, a nickname of " 小王 " trims to "显示「小王」", and an empty
                            // one gives "显示你的昵称".
                            NameOption(model, anonymous = false, title = "留名", detail = if (myNick.isEmpty()) "显示你的昵称" else "显示「$myNick」")
                            NameOption(model, anonymous = true, title = "匿名", detail = "显示「一位骑手」")
                            // Shown under the options after a failed save. NameOption re-enables
                            // both rows in that case, so the user can try again here.
                            if (model.saveFailed)
                                Text("没保存上,可以在「我的 › 成就勋章」里再改",
                                    fontSize = 12.sp, color = AppColors.onScrimSub, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
            // 底部固定:晒成海报 + 完成。
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val shape = RoundedCornerShape(14.dp)
                // Only opens the sheet; it does not call onDone, so the celebration stays
                // underneath.
                Button(onClick = { showShareSheet = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    shape = shape,
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.onScrim, contentColor = AppColors.brandDark),
                    elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
                ) { Text("晒成海报", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                // Uses the same onDone as the back handler, so both exits run identical cleanup.
                OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    shape = shape,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.onScrim),
                    border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.onScrimSub),
                ) { Text("完成", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
    // Composed after the Box, so the sheet draws above the celebration. Its close callback just
    // clears the flag.
    if (showShareSheet) {
        // Passes the already formatted dateText so the poster shows the same date string as this
        // screen.
        FirstRideShareSheet(model.routeId, routeTitle, dateText, model.detail,
            { showShareSheet = false })
    }
}

/** 署名选项的一行;选定后保存,保存中在选中的那行转圈。 */
@Composable
private fun NameOption(model: FirstRideClaimModel, anonymous: Boolean, title: String, detail: String) {
    // choice is a nullable flag: true means anonymous, false means named, and null means no pick
    // yet. With null, neither row counts as picked.
    val picked = model.choice == anonymous
    // 未选过或保存失败时才可以(重新)选择
    val enabled = !model.saving && (model.choice == null || model.saveFailed)
    // A row is clickable only when nothing is saving and either no pick exists or the last save
    // failed. For example, with choice = false and saveFailed = false, both rows are locked; after
    // a failed save both open again. The picked row gets a stronger 0.22 alpha fill.
    Surface(
        onClick = { model.pickName(anonymous) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = AppColors.onScrim.copy(alpha = if (picked) 0.22f else 0.1f),
        contentColor = AppColors.onScrim,
    ) {
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A filled check marks the picked row and an empty circle marks the other, like a
            // radio group.
            Icon(if (picked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null, modifier = Modifier.size(22.dp), tint = AppColors.onScrim)
            Text(title, color = AppColors.onScrim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("·", color = AppColors.onScrimSub, fontSize = 14.sp)
            Text(detail, modifier = Modifier.weight(1f), color = AppColors.onScrimSub, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The spinner appears only in the row being saved, not in both.
            if (model.saving && picked) {
                CircularProgressIndicator(Modifier.size(16.dp), color = AppColors.onScrim, strokeWidth = 2.dp)
            }
        }
    }
}

/** 已登录且有挂起的首骑申领时,把它接着显示出来。 */
@Composable
fun FirstRideResumeHost() {
    // Returns before touching the session, so nothing is composed for signed-out users.
    if (!cn.galnevia.app.data.ProfileStore.isLoggedIn()) return
    // The parked claim is looked up for the current account. A null result means there is nothing
    // to resume and nothing is drawn.
    val m = FirstRideSession.parkedForResume(accountId = ProfileStore.accountId) ?: return
    FirstRideResumeLayer(
        m,
        onClose = { FirstRideSession.end() },
    )
}

/** 挂起申领的展示:成功则全屏庆祝,其余状态用弹窗。 */
@Composable
fun FirstRideResumeLayer(model: FirstRideClaimModel, onClose: () -> Unit) {
    // Read into a local so the null check smart-casts for the call below.
    val celebrate = model.celebrate
    if (celebrate != null) {
        val route = model.routeTitle
        // onDone clears model.celebrate before onClose. A later composition of this layer then
        // skips the celebration and falls to the phase handling, where a Won phase closes it.
        FirstRideCelebration(model, celebrate, route, onDone = {
            model.celebrate = null
            onClose()
        })
        // Returns so the phase dialog is not composed under the full-screen celebration.
        return
    }
    // Closing happens in an effect rather than during composition because onClose ends the
    // session. Keyed on phase, it fires once per change to Hidden or Won.
    val phase = model.phase
    // 没东西可显示(Hidden)或已成功(Won)时直接关掉。
    androidx.compose.runtime.LaunchedEffect(phase) {
        if (phase == FirstRideClaimPhase.Hidden || phase is FirstRideClaimPhase.Won) onClose()
    }
    // Also skips drawing on this frame while the effect above closes the layer.
    if (phase == FirstRideClaimPhase.Hidden || phase is FirstRideClaimPhase.Won) return

    val busy = phase == FirstRideClaimPhase.Claiming
    // These three phases can still start a claim, so they get the claim button plus a dismiss
    // button.
    val canRetry = phase == FirstRideClaimPhase.Ready || phase == FirstRideClaimPhase.Expired
        || phase == FirstRideClaimPhase.Checking
    val failed = phase == FirstRideClaimPhase.NetworkFailed
    // Kotlin requires both vals to be assigned in every branch of the when below.
    val title: String; val message: String
    // Taken uses its own message as the title and falls back to a fixed line when that message is
    // empty.
    when (phase) {
        is FirstRideClaimPhase.Taken ->
        { title = phase.message.ifEmpty { "这条路已经有首骑了" }; message = phase.line }
        is FirstRideClaimPhase.Rejected ->
        { title = "没能申领上"; message = phase.reason }
        is FirstRideClaimPhase.Limited ->
        { title = "没能申领上"; message = phase.message }
        else -> {
            // Covers every remaining phase, including Ready, Checking, Claiming, Expired,
            // NetworkFailed and SignedOutRide.
            title = "刚才那一趟可以申领首骑"
            // For a route titled "环湖", the message reads "《环湖》还没有首骑,申领后你就是第一个骑完的人。", then a
            // newline and the upload note. With no title, the route part is dropped.
            message = if (phase == FirstRideClaimPhase.NetworkFailed) "网络不好,没申领上。"
                else ((if (model.routeTitle.isNotEmpty()) "《${model.routeTitle}》还没有首骑,申领后你就是第一个骑完的人。\n" else "申领后你就是第一个骑完的人。\n")
                    + "申领会上传这一趟的轨迹摘要用于核验,核验完即删除。")
        }
    }
    // Outside taps and back are ignored while busy, so the dialog cannot close mid-verification.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            if (!canRetry && !failed && !busy) {
                // 没法再申领:完成只关掉弹窗。
                TextButton(onClick = onClose) { Text("完成") }
            } else {
                // Non-retryable phases such as Taken, Rejected, Limited or SignedOutRide only get
                // "完成". Otherwise this button claims: "重试" after a network failure, "申领"
                // otherwise, and disabled with a spinner while busy. In Claiming there is no
                // dismiss button, so the dialog stays until the phase changes.
                TextButton(
                    onClick = { model.tapClaim() },
                    enabled = !busy,
                ) {
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        // The 10dp gap keeps the spinner off the "核验中..." text.
                        Spacer(Modifier.size(10.dp))
                        Text("核验中...")
                    } else Text(if (failed) "重试" else "申领")
                }
            }
        },
        dismissButton = if (canRetry || failed) {
            { TextButton(onClick = onClose) { Text("完成") } }
        } else null,
        title = {
            Text(
                title,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = AppColors.ink,
            )
        },
        text = {
            Text(
                message,
                fontSize = 14.sp,
                color = AppColors.ink,
            )
        },
        containerColor = AppColors.bg,
    )
}
