/*
 * Two owner-side screens. The settings screen loads a ClubDetail into an editable form and an
 * untouched original copy. On save it uploads any newly picked badge or QR image, then sends
 * ClubFormRules.patch built from the original and the edited form. The members screen loads the
 * first page of applications (manage mode only) and of members, and hands list rendering to
 * ClubMembersLazyContent. Confirm dialogs are driven by nullable states that hold their target,
 * and errors end in one shared alert dialog.
 */
package cn.galnevia.app.ui.clubs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ClubApplicationItem
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubBadgePreset
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubFormRules
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.ClubSettingsForm
import cn.galnevia.app.data.ImagePrepResult
import cn.galnevia.app.data.ImageUploadKind
import cn.galnevia.app.data.ImageUploadSlot
import cn.galnevia.app.data.VehicleCatalog
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.common.WildDestructiveButton
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 俱乐部设置(会长):徽章、名称、城市、简介、加入方式与联系方式,保存为一个补丁;可进成员管理、可解散。
 */
@Composable
fun ClubSettingsScreen(
    clubId: String,
    onPop: () -> Unit,
    onNeedLogin: () -> Unit,
    onMembers: () -> Unit,
    onReloadClubs: () -> Unit,
    onDissolved: (String?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // detail stays null until the load succeeds, and the whole settings body is hidden until then.
    val detail = remember { mutableStateOf<ClubDetail?>(null) }
    val form = remember { mutableStateOf(ClubSettingsForm()) }
    // original is the last form the server confirmed. The patch is computed against it, so it
    // changes only after a load or a successful save.
    val original = remember { mutableStateOf(ClubSettingsForm()) }
    // A null slot means no new image was picked. A non-null slot carries the prepared image and
    // its upload state, shown by the status line.
    val badgeSlot = remember { mutableStateOf<ImageUploadSlot?>(null) }
    val qrSlot = remember { mutableStateOf<ImageUploadSlot?>(null) }
    // brandsOn starts true only when the loaded club already limits joining to at least one brand.
    val brandsOn = remember { mutableStateOf(false) }
    val pickingBrands = remember { mutableStateOf(false) }
    val presets = remember { mutableStateOf<List<ClubBadgePreset>>(emptyList()) }
    val pickingCity = remember { mutableStateOf(false) }
    val alert = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val confirmDissolve = remember { mutableStateOf(false) }
    // One image-only request serves both pickers: it is handed to the settings body for the badge
    // and used directly for the QR launch.
    val imageOnly = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    // The slot is stored before upload starts, so the status line can show progress right away.
    val pickBadge = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // A Bad result only raises an alert; any slot picked earlier stays in place.
            when (val r = prepareFromUri(ctx, uri, ImageUploadKind.CLUB_BADGE)) {
                is ImagePrepResult.Ok -> ImageUploadSlot(ImageUploadKind.CLUB_BADGE, r.image).also { badgeSlot.value = it }.upload(onNeedLogin)
                is ImagePrepResult.Bad -> alert.value = r.why.text
            }
        }
    }
    val pickQr = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            when (val r = prepareFromUri(ctx, uri, ImageUploadKind.CLUB_QR)) {
                is ImagePrepResult.Ok -> ImageUploadSlot(ImageUploadKind.CLUB_QR, r.image).also { qrSlot.value = it }.upload(onNeedLogin)
                is ImagePrepResult.Bad -> alert.value = r.why.text
            }
        }
    }
    // Keyed on clubId, the load reruns when the id changes. If it fails, detail stays null and
    // only the alert appears.
    LaunchedEffect(clubId) {
        runCatching { ClubBackend.api.detail(clubId) }
            .onSuccess { d -> detail.value = d; ClubSettingsForm.from(d).let { form.value = it; original.value = it; brandsOn.value = it.joinBrands.isNotEmpty() } }
            .onFailure { alert.value = apiFailure(it, "加载失败,请稍后再试").message }
        // Preset loading runs after the detail request finishes, whether or not that request
        // succeeded.
        ClubCreatePresetsLoader(presets)(this)
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ClubTopBar(onPop) {
            Text("俱乐部设置", color = AppColors.ink, modifier = Modifier.weight(1f))
            TextButton(onClick = onMembers) { Text("成员管理") }
        }
        val d = detail.value
        if (d != null) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                ClubCardSurface {
                    Column {
                        ClubSettingsBody(focusManager, keyboard, form, pickBadge, imageOnly, d, badgeSlot, presets, original, onNeedLogin, pickingCity)
                    }
                }
                ClubJoinSettingsCard(
                    form.value, { form.value = it }, brandsOn.value, { brandsOn.value = it },
                    brandName = { key -> VehicleCatalog.brands.firstOrNull { it.key == key }?.name ?: d.joinBrands.firstOrNull { it.id == key }?.name.orEmpty() },
                    onPickBrands = { pickingBrands.value = true },
                )
                ClubCardSurface {
                    ClubContactSettings(
                        form.value, { form.value = it }, qrSlot.value, d.settings?.let { it.review.pendingQrUrl ?: it.qrUrl },
                        onPickQr = { pickQr.launch(imageOnly) }, onClearQr = { qrSlot.value = null }, onNeedLogin = onNeedLogin,
                    )
                }
                WildPrimaryButton("保存", onClick = {
                    val f = form.value
                    val invalid = ClubFormRules.nameError(f.name) ?: ClubFormRules.introError(f.intro) ?: ClubFormRules.wechatError(f.wechatId)
                    if (invalid != null) { alert.value = invalid; return@WildPrimaryButton }
                    saving.value = true
                    scope.launch {
                        try {
                            // If a pending upload returns null, return@launch abandons the save
                            // without sending the patch, and finally still clears saving.
                            val badge = badgeSlot.value?.let { it.upload(onNeedLogin) ?: return@launch }
                            val qr = qrSlot.value?.let { it.upload(onNeedLogin) ?: return@launch }
                            // A null badge or qr id means no new image, so the patch carries only
                            // the fields that differ from original.
                            val updated = ClubBackend.api.update(clubId, ClubFormRules.patch(original.value, form.value, badge?.id, qr?.id))
                            detail.value = updated
                            // Form and original are both reset from the server's reply, so the
                            // next patch compares against what was actually saved.
                            ClubSettingsForm.from(updated).let { form.value = it; original.value = it }
                            // Clearing the slots keeps the next save from uploading or sending
                            // these images again.
                            badgeSlot.value = null
                            qrSlot.value = null
                            onReloadClubs()
                            alert.value = "已保存"
                        } catch (e: Exception) {
                            // clubMembersFail rethrows CancellationException, so a cancelled save
                            // skips the alert but still runs finally.
                            clubMembersFail(onNeedLogin, alert, e)
                        } finally {
                            saving.value = false
                        }
                    }
                }, modifier = Modifier.fillMaxWidth(), enabled = !saving.value)
                WildDestructiveButton("解散俱乐部", onClick = { confirmDissolve.value = true }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    if (pickingCity.value) {
        ClubCityPickerDialog(onDismiss = { pickingCity.value = false }) { c ->
            pickingCity.value = false
            // Choosing a city only edits the form; nothing is sent until Save.
            form.value = form.value.copy(cityRegionId = c.regionId, cityName = c.name)
        }
    }
    if (pickingBrands.value) {
        ClubBrandSheet(VehicleCatalog.brands, form.value.joinBrands, onToggle = { key ->
            val picked = form.value.joinBrands
            form.value = form.value.copy(joinBrands = if (key in picked) picked - key else picked + key)
        }, onDismiss = { pickingBrands.value = false })
    }
    if (confirmDissolve.value) {
        AlertDialog(
            onDismissRequest = { confirmDissolve.value = false },
            title = { Text(ClubCopy.dissolveTitle(detail.value?.card?.name.orEmpty())) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDissolve.value = false
                    scope.launch {
                        runCatching { ClubBackend.api.dissolve(clubId) }
                            .onSuccess { onDissolved(detail.value?.card?.name) }
                            .onFailure { clubMembersFail(onNeedLogin, alert, it as Exception) }
                    }
                }) { Text("解散", color = AppColors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDissolve.value = false }) { Text("取消") } },
        )
    }
    // All messages, including the success note "已保存", share this one dialog, and a newer message
    // replaces the one shown.
    alert.value?.let { msg ->
        AlertDialog(onDismissRequest = { alert.value = null }, text = { Text(msg) },
            confirmButton = { TextButton(onClick = { alert.value = null }) { Text("知道了") } })
    }
}

/**
 * 成员页:会长管理时先列待审申请,再列成员(分页);可转让会长、移出、举报、拉黑。
 */
@Composable
fun ClubMembersScreen(
    clubId: String,
    manage: Boolean,
    title: String,
    onPop: () -> Unit,
    onNeedLogin: () -> Unit,
    onReloadClubs: () -> Unit,
    onPopToClub: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same page size of 50 is used for both applications and members.
    val pageSize = 50
    val applications = remember { mutableStateListOf<ClubApplicationItem>() }
    val members = remember { mutableStateListOf<ClubMember>() }
    val busyApplication = remember { mutableStateOf<Long?>(null) }
    val loading = remember { mutableStateOf(false) }
    val canLoadMore = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf<String?>(null) }
    val transferring = remember { mutableStateOf<ClubMember?>(null) }
    val removing = remember { mutableStateOf<ClubMember?>(null) }
    val applicationsFull = remember { mutableStateOf(false) }
    val alert = remember { mutableStateOf<String?>(null) }
    val rejecting = remember { mutableStateOf<ClubApplicationItem?>(null) }
    val reporting = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Applications are fetched before members, and an error in either skips the rest. Lists are
    // cleared only after their fetch succeeds, so a failed reload keeps the old contents.
    LaunchedEffect(clubId) {
        loading.value = true
        try {
            if (manage) {
                val apps = ClubBackend.api.applications(clubId, pageSize, 0)
                applications.clear(); applications.addAll(apps)
                // Only the first page of applications is fetched. A full page, for example exactly
                // 50, sets applicationsFull.
                applicationsFull.value = apps.size == pageSize
            }
            val page = ClubBackend.api.members(clubId, pageSize, 0)
            members.clear(); members.addAll(page)
            // A full page suggests there is more: 50 rows sets canLoadMore, 37 clears it. A total
            // of exactly 50 still offers a further load.
            canLoadMore.value = page.size == pageSize
            failed.value = null
        } catch (e: Exception) {
            failed.value = apiFailure(e, "加载失败,请稍后再试").message
        } finally {
            loading.value = false
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ClubTopBar(onPop) { Text(title, color = AppColors.ink) }
        Box(Modifier.weight(1f)) {
            failed.value?.let { Text(it, color = AppColors.sub, modifier = Modifier.padding(16.dp)) }
            // ClubMembersLazyContent returns a composable that is called immediately. It shares
            // every state holder of this screen, so its actions update the same lists and dialogs.
            ClubMembersLazyContent(
                listState, applications, scope, clubId, members, "", onReloadClubs, manage, onNeedLogin, ctx,
                busyApplication, pageSize, loading, canLoadMore, failed, transferring, removing, applicationsFull,
                alert, rejecting, reporting,
            )()
        }
    }
    // transferring holds the member picked as the new owner. After a successful transfer the
    // screen leaves management and pops back to the club page.
    transferring.value?.let { m ->
        AlertDialog(
            onDismissRequest = { transferring.value = null },
            title = { Text(ClubCopy.transferTitle(m.nickname)) },
            confirmButton = {
                TextButton(onClick = {
                    transferring.value = null
                    scope.launch {
                        runCatching { ClubBackend.api.transfer(clubId, m.userId) }
                            .onSuccess { onReloadClubs(); onPopToClub() }
                            .onFailure { clubMembersFail(onNeedLogin, alert, it as Exception) }
                    }
                }) { Text("转让") }
            },
            dismissButton = { TextButton(onClick = { transferring.value = null }) { Text("取消") } },
        )
    }
    removing.value?.let { m ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text(ClubCopy.removeTitle(m.nickname)) },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    scope.launch {
                        // After a successful removal the member is dropped from the local list by
                        // userId instead of reloading the page.
                        runCatching { ClubBackend.api.removeMember(clubId, m.userId) }
                            .onSuccess { members.removeAll { it.userId == m.userId }; onReloadClubs() }
                            .onFailure { clubMembersFail(onNeedLogin, alert, it as Exception) }
                    }
                }) { Text("移出", color = AppColors.danger) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("取消") } },
        )
    }
    rejecting.value?.let { item ->
        AlertDialog(
            onDismissRequest = { rejecting.value = null },
            title = { Text("拒绝这条申请?") },
            confirmButton = {
                ApplicationRejectButton(scope, clubId, applications, members, "", onReloadClubs, manage, onNeedLogin, item, rejecting,
                    busyApplication, pageSize, loading, canLoadMore, failed, transferring, removing, applicationsFull, alert)()
            },
            dismissButton = { TextButton(onClick = { rejecting.value = null }) { Text("取消") } },
        )
    }
    // reporting holds the reported user's id, and the report dialog runs its request in this
    // screen's scope.
    reporting.value?.let { uid -> UserReportDialog(uid, scope, onDismiss = { reporting.value = null }) }
    alert.value?.let { msg ->
        AlertDialog(onDismissRequest = { alert.value = null }, text = { Text(msg) },
            confirmButton = { TextButton(onClick = { alert.value = null }) { Text("知道了") } })
    }
}
