/*
 * Edits the user's profile: avatar, nickname, bio, gender, garage, cloud sync and phone binding,
 * plus logout and account deletion. Nickname and bio are local drafts with dirty flags, committed
 * when their field loses focus or Done is pressed. The nickname goes through ProfileStore.rename
 * after a 2–20 code point check, while the bio is cut to 30 code points as typed and saved
 * directly. Gender and vehicle changes save to ProfileStore at once. Dialogs and sheets at the end
 * of ProfileScreen are driven by remembered states that are non-null or true while open. Helpers
 * below count text in code points, so a surrogate-pair emoji counts as one character.
 */
package cn.galnevia.app.ui.me

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.AvatarCloud
import cn.galnevia.app.data.Gender
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.SessionsResult
import cn.galnevia.app.data.Vehicle
import cn.galnevia.app.data.VehicleDetailStore
import cn.galnevia.app.data.VehiclePhotoStore
import cn.galnevia.app.ui.common.EntryRow
import cn.galnevia.app.ui.common.PhotoCropSheet
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.offroad.GpxImporter
import cn.galnevia.app.ui.theme.AppColors

/** 昵称的字数上下限(按码点计)。 */
private const val NICK_MIN = 2
private const val NICK_MAX = 20
/**
 * The bio is cut to this many code points on every edit, so commitBio needs no length check.
 */
private const val BIO_MAX = 30

/**
 * 个人信息页:头像、昵称 / 简介 / 性别、车库、云端同步,以及账号状态、退出登录与注销账号。
 * [sessions] / [appealed] / [avatarError] 供夹具预置账号状态与头像报错。
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenCloudSync: () -> Unit = {},
    sessions: SessionsResult? = null,
    appealed: Boolean = false,
    avatarError: String? = null,
) {
    val ctx = LocalContext.current
    val loggedIn = ProfileStore.isLoggedIn
    val profile = ProfileStore.profile
    // Drafts are seeded once from the profile; remember alone would not follow later profile
    // changes.
    val nickname = remember { mutableStateOf(profile.nickname) }
    val bio = remember { mutableStateOf(profile.bio) }
    val nickDirty = remember { mutableStateOf(false) }
    val bioDirty = remember { mutableStateOf(false) }
    // Records which field has focus, so a field losing focus commits only if it was the recorded
    // one.
    val focus = remember { mutableStateOf<Field?>(null) }
    val nickError = remember { mutableStateOf<String?>(null) }
    // True while a rename request is pending; it blocks a second request from another blur or
    // Done.
    val nickSaving = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val lastToken = remember { mutableStateOf(ProfileStore.sessionToken) }
    // Seeded once from the avatarError parameter; later changes to that parameter are ignored.
    val avatarErrorState = remember { mutableStateOf(avatarError) }
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    // PickTarget.New or PickTarget.Edit; non-null opens VehiclePickerSheet.
    val editVehicle = remember { mutableStateOf<PickTarget?>(null) }
    val pendingVehicleDelete = remember { mutableStateOf<Vehicle?>(null) }

    // A session change resets drafts and dialogs; otherwise drafts follow the stored profile.
    LaunchedEffect(ProfileStore.sessionToken, profile) {
        onSessionChanged(lastToken, nickDirty, focus, nickname, bioDirty, bio, nickError, showLogoutConfirm, showDeleteConfirm)
    }
    // A null uri (picker cancelled) does nothing. An unreadable bitmap sets the error text, while
    // a readable one clears it and opens the crop sheet.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            ProfileStore.loadForCrop(ctx, uri) { bmp ->
                if (bmp == null) avatarErrorState.value = "这张图读不出来,换一张试试" else { avatarErrorState.value = null; cropSource.value = bmp }
            }
        }
    }
    // Counted in code points: "小明" is 2 and in range; "A" is 1 and flagged out of range.
    val nickLen = cpLen(nickname.value)
    val nickOutOfRange = nickLen < NICK_MIN || nickLen > NICK_MAX
    val locked = SessionGate.banned

    // Checks run in order. Not dirty or already saving does nothing. A trimmed name equal to the
    // stored one just clears dirty, so " 小明 " against "小明" sends no request. Out of range sets the
    // error but keeps dirty so the next blur retries. Otherwise one rename runs: success clears
    // dirty, and failure shows the error and stays dirty.
    fun commitNickname() {
        val name = nickname.value.trim()
        if (!nickDirty.value || nickSaving.value) return
        if (name == ProfileStore.profile.nickname) { nickDirty.value = false; return }
        if (cpLen(name) !in NICK_MIN..NICK_MAX) { nickError.value = "昵称 $NICK_MIN–$NICK_MAX 个字"; return }
        nickSaving.value = true
        nickError.value = null
        ProfileStore.rename(name) { r ->
            nickSaving.value = false
            r.onSuccess { nickDirty.value = false }
                .onFailure { nickError.value = apiErrMsg(it, "昵称没改成,请稍后再试") }
        }
    }
    fun commitBio() {
        if (!bioDirty.value) return
        // Copies the latest stored profile rather than the one read at composition, so fields
        // saved meanwhile are not overwritten.
        ProfileStore.save(ProfileStore.profile.copy(bio = bio.value.trim()))
        bioDirty.value = false
    }
    val onFocus: (Field, Boolean) -> Unit = { f, on ->
        if (on) focus.value = f
        else if (focus.value == f) {
            focus.value = null
            if (f == Field.NICK) commitNickname() else commitBio()
        }
    }
    // Font scale 1.3 or above enlarges the avatar from 80 to 96 dp and is passed to the gender
    // row.
    val large = LocalDensity.current.fontScale >= 1.3f

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("个人信息", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().wtMaxContentWidth(640.dp).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AvatarBlockContent(large, pickAvatar, avatarErrorState)
            WtCard(padding = 14) {
                val counterBox = Modifier.width(44.dp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FieldLabel("昵称")
                    BasicCardNicknameRow(
                        nickname.value,
                        { v -> nickname.value = v.take(40); nickDirty.value = true; nickError.value = null },
                        { commitNickname() }, onFocus, locked, counterBox, nickLen, nickOutOfRange, nickSaving.value,
                    )
                }
                nickError.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
                HorizontalDivider(color = AppColors.line)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FieldLabel("简介")
                    ProfileScreenBasicCardBioField(
                        bio.value,
                        { v -> bio.value = GpxImporter.cpTake(v, BIO_MAX); bioDirty.value = true },
                        { commitBio() }, onFocus, locked, counterBox,
                    )(this)
                }
                HorizontalDivider(color = AppColors.line)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FieldLabel("性别")
                    // Gender has no draft; each pick saves straight into the latest stored
                    // profile.
                    ProfileScreenBasicCardFlowRow(large, profile.gender) { g ->
                        ProfileStore.save(ProfileStore.profile.copy(gender = g))
                    }(this)
                }
            }
            // The trailing lambda is the add-vehicle action.
            Garage(
                profile,
                onEditVehicle = { editVehicle.value = PickTarget.Edit(it) },
                onDeleteVehicle = { pendingVehicleDelete.value = it },
            ) { editVehicle.value = PickTarget.New }
            WtCard(padding = 0) {
                EntryRow(icon = Icons.Filled.Cloud, title = "云端同步", subtitle = "行程、路线与车库", onClick = onOpenCloudSync)
                if (loggedIn) {
                    // hasPhone is tested against true, so both null and false show the bind row.
                    // Only that row opens PhoneGate on tap.
                    val masked = ProfileStore.phoneMasked
                    EntryRow(
                        icon = Icons.Filled.PhoneAndroid,
                        title = if (ProfileStore.hasPhone == true) "手机号 ${masked.orEmpty()}" else "绑定手机号",
                        subtitle = if (ProfileStore.hasPhone == true) null else "根据国家规定,发布内容前需绑定手机号",
                        onClick = { if (ProfileStore.hasPhone != true) PhoneGate.openSheet() },
                    )
                }
            }
            if (loggedIn) {
                val status = rememberAccountStatusState(sessions, appealed)
                AccountStatusSection(status)
                ProfileStore.deleteAccountError?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
                WildSecondaryButton("退出登录", onClick = { showLogoutConfirm.value = true }, modifier = Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // While deletion runs, a spinner shows and the delete text is disabled so it
                    // cannot be requested twice.
                    if (ProfileStore.deletingAccount) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = AppColors.sub, strokeWidth = 2.dp)
                        Spacer(Modifier.size(6.dp))
                    }
                    Text(
                        "注销账号", color = AppColors.sub, fontSize = 13.sp,
                        modifier = Modifier.clickable(enabled = !ProfileStore.deletingAccount) { showDeleteConfirm.value = true }.padding(8.dp),
                    )
                }
            } else {
                WildPrimaryButton("登录", onClick = onOpenLogin, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(8.dp))
        }
    }
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { Text("退出登录?") },
            confirmButton = { ConfirmLogoutButton(showLogoutConfirm) },
            dismissButton = { DismissLogoutButton(showLogoutConfirm) },
        )
    }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("注销账号?") },
            text = { Text("账号与云端数据会被永久删除,本机数据一并清空,无法恢复。") },
            confirmButton = { ConfirmDeleteButton(showDeleteConfirm, nickDirty, bioDirty) },
            dismissButton = { DismissDeleteButton(showDeleteConfirm) },
        )
    }
    // Removes the vehicle from the profile, then deletes its detail and photo records by the same
    // id.
    pendingVehicleDelete.value?.let { v ->
        AlertDialog(
            onDismissRequest = { pendingVehicleDelete.value = null },
            title = { Text("删除这辆车?") },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    pendingVehicleDelete.value = null
                    ProfileStore.save(ProfileStore.profile.copy(vehicles = ProfileStore.profile.vehicles.filter { it.id != v.id }))
                    VehicleDetailStore.delete(v.id)
                    VehiclePhotoStore.delete(v.id)
                }) { Text("删除", color = AppColors.danger) }
            },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { pendingVehicleDelete.value = null }) { Text("取消") } },
        )
    }
    editVehicle.value?.let { t ->
        VehiclePickerSheet(onDone = { editVehicle.value = null }, onDismiss = { editVehicle.value = null }, target = t)
    }
    cropSource.value?.let { src ->
        PhotoCropSheet(
            bitmap = src,
            portrait = false,
            onDismiss = { cropSource.value = null },
            onApply = { rect ->
                cropSource.value = null
                ProfileStore.commitAvatarCrop(src, rect) { ok -> if (!ok) avatarErrorState.value = "这张图读不出来,换一张试试" }
            },
        )
    }
}

@Composable
private fun FieldLabel(text: String) {
    // A fixed 48 dp width lines up the three field inputs.
    Text(text, color = AppColors.sub, fontSize = 14.sp, modifier = Modifier.width(48.dp))
}

/** 注销账号:先放下两份草稿,再交给 [ProfileStore.deleteAccount]。 */
internal fun deleteAccount(nickDirty: MutableState<Boolean>, bioDirty: MutableState<Boolean>) {
    // beforePurge clears both dirty flags, so a focus loss during the purge hits the dirty checks
    // in commitNickname and commitBio and writes nothing back.
    ProfileStore.deleteAccount(
        failureText = { apiErrMsg(it, "注销没成功,请稍后再试") },
        beforePurge = { nickDirty.value = false; bioDirty.value = false },
    )
}

/** 两份草稿都按「未聚焦且未改动才跟随档案」同步。 */
internal fun syncDrafts(
    nickDirty: MutableState<Boolean>,
    focus: MutableState<Field?>,
    nickname: MutableState<String>,
    bioDirty: MutableState<Boolean>,
    bio: MutableState<String>,
) {
    // Reads the current stored profile, so each draft compares against the latest values.
    val profile = ProfileStore.profile
    syncNicknameDraft(profile, focus, nickDirty, nickname)
    syncBioDraft(profile, focus, bioDirty, bio)
}

/** 按码点计的字数,与 cpTake 的截法一致。 */
internal fun cpLen(s: String): Int = s.codePointCount(0, s.length)

/**
 * JvmName keeps this extension's JVM name apart from the top-level cpLen(String), which has the
 * same JVM parameter list.
 */
@JvmName("cpLenOf")
internal fun String.cpLen(): Int = cpLen(this)

/**
 * Delegates to GpxImporter.cpTake so counting and cutting agree.
 */
internal fun cpTake(s: String, n: Int): String = GpxImporter.cpTake(s, n)

/** 头像区:头像、更换菜单、云端状态行与错误提示。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AvatarBlock(
    avatar: ByteArray?,
    avatarError: String?,
    ax: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    phase: AvatarCloud.Phase,
    uploadError: String?,
    uploading: Boolean,
    adopting: Boolean,
    onUpload: () -> Unit,
    onUseCloud: () -> Unit,
    onUseWeChat: (() -> Unit)?,
) {
    val menu = remember { mutableStateOf(false) }
    WtCard(padding = 14) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box {
                Box(contentAlignment = Alignment.Center) {
                    // Taps are disabled while uploading or adopting, with a spinner drawn over the
                    // avatar meanwhile.
                    AvatarImage(avatar, if (ax) 96.dp else 80.dp, Modifier.clickable(enabled = !uploading && !adopting) { menu.value = true })
                    if (uploading || adopting) CircularProgressIndicator(Modifier.size(28.dp), color = AppColors.brand, strokeWidth = 2.dp)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    AvatarBlockMenuContent(onPick, uploading, onUseWeChat, menu)
                }
            }
            Text("点头像更换", color = AppColors.sub, fontSize = 12.sp)
            AvatarRemoveItem(avatar, onRemove)
            // A null status line for the phase hides the whole status row.
            AvatarCloud.line(phase)?.let { line ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                    AvatarStatusRowItems(line, onUseCloud, onUpload)
                }
            }
            (avatarError ?: uploadError)?.let { Text(it, color = AppColors.danger, fontSize = 12.sp, textAlign = TextAlign.Center) }
        }
    }
}

/** 行内输入框:无边框,占位文字由 [InlineFieldContent] 画。 */
@Composable
internal fun InlineField(
    value: String,
    onValue: (String) -> Unit,
    placeholder: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    alignEnd: Boolean = false,
) {
    // Tracks focus for the decoration box, which draws the placeholder.
    val focused = remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValue,
        modifier = modifier.onFocusChanged { focused.value = it.isFocused },
        enabled = enabled,
        singleLine = singleLine,
        textStyle = TextStyle(color = AppColors.ink, fontSize = 15.sp, textAlign = if (alignEnd) TextAlign.End else TextAlign.Start),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        cursorBrush = SolidColor(AppColors.brand),
        decorationBox = { inner -> InlineFieldContent(alignEnd, value, placeholder, focused, inner) },
    )
}

/** 性别选项 chip。 */
@Composable
internal fun GenderChip(gender: Gender, selected: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(8.dp))
            .background(if (selected) AppColors.brand else AppColors.card)
            .border(1.dp, if (selected) AppColors.brand else AppColors.line, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(gender.label, color = if (selected) AppColors.card else AppColors.ink, fontSize = 13.sp, maxLines = 1)
    }
}
