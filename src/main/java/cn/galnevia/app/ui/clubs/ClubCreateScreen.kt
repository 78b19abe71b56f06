/*
 * Composes the create-club form and owns all of its state as remembered MutableState holders,
 * which it passes to the badge chooser and the submit task. Picking a gallery image prepares it,
 * stores it as the badge slot, clears any preset and starts the upload at once. Tapping create
 * launches ClubCreateSubmitTask with the same holders. A dirty check decides whether back pops the
 * screen or asks to discard. A member-required failure sets memberAsk, and an effect turns that
 * into one onMemberThenCreate call.
 */
package cn.galnevia.app.ui.clubs

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ClubBadgePreset
import cn.galnevia.app.data.ClubCity
import cn.galnevia.app.data.ClubCreateBody
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubFormRules
import cn.galnevia.app.data.ImagePrepResult
import cn.galnevia.app.data.ImageUploadKind
import cn.galnevia.app.data.ImageUploadSlot
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 创建俱乐部:徽章(预设或相册图)、名称、城市、简介;填了东西再返回要确认放弃。
 * 需要会员时交给 [onMemberThenCreate]。
 */
@Composable
fun ClubCreateScreen(
    city: ClubCity?,
    onPop: () -> Unit,
    onNeedLogin: () -> Unit,
    onCreated: (ClubDetail) -> Unit,
    onMemberThenCreate: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val name = remember { mutableStateOf("") }
    val intro = remember { mutableStateOf("") }
    // Seeded once from the city argument. The remember has no key, so a later change to the
    // argument does not overwrite the user's choice.
    val cityState = remember { mutableStateOf(city) }
    val error = remember { mutableStateOf<String?>(null) }
    val slot = remember { mutableStateOf<ImageUploadSlot?>(null) }
    val presetPick = remember { mutableStateOf<Int?>(null) }
    val presets = remember { mutableStateOf<List<ClubBadgePreset>>(emptyList()) }
    // Holds the body of the last submit and its idempotency key. The submit task compares against
    // it so that an identical retry sends the same key.
    val lastAttempt = remember { mutableStateOf<Pair<ClubCreateBody, String?>?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val memberAsk = remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val pickingCity = remember { mutableStateOf(false) }
    // A cancelled picker delivers a null uri, and nothing happens.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // Preparation runs in the screen's coroutine scope. A Bad result only sets the error
            // line and leaves any existing slot in place.
            when (val r = prepareFromUri(ctx, uri, ImageUploadKind.CLUB_BADGE)) {
                is ImagePrepResult.Ok -> {
                    val s = ImageUploadSlot(ImageUploadKind.CLUB_BADGE, r.image)
                    slot.value = s
                    // An uploaded image and a preset are mutually exclusive, so picking an image
                    // clears the preset.
                    presetPick.value = null
                    // The upload starts right after picking rather than waiting for submit. Submit
                    // later calls upload on the same slot again.
                    s.upload(onNeedLogin)
                }
                is ImagePrepResult.Bad -> error.value = r.why.text
            }
        }
    }
    // Runs once for this composition, because the key is Unit, and fills the presets list that the
    // badge chooser reads.
    LaunchedEffect(Unit) { ClubCreatePresetsLoader(presets)(this) }
    // The flag is reset before navigating, so the effect does not call onMemberThenCreate again.
    // Each false-to-true change restarts the effect.
    LaunchedEffect(memberAsk.value) { if (memberAsk.value) { memberAsk.value = false; onMemberThenCreate() } }

    // Recomputed on every recomposition. The city counts as changed only against the argument's
    // region id, and the badge counts when either a slot or a preset index is set.
    val dirty = ClubFormRules.createDirty(name.value, intro.value, cityState.value?.regionId, city?.regionId, slot.value != null || presetPick.value != null)
    // The same lambda serves the top bar's back button and the system back gesture, so both go
    // through the discard check.
    val back = { if (dirty) confirmDiscard.value = true else onPop() }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ClubTopBar(back) { Text("创建俱乐部", color = AppColors.ink) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            ClubCardSurface {
                Column {
                    ClubCreateBadgeChooserBox(focusManager, keyboard, pick, presets, slot, presetPick)()
                    // The status line appears only while a slot exists. Its trailing lambda sets
                    // the slot back to null, which also removes the image from the dirty check.
                    slot.value?.let { s -> ImageUploadStatusLine(s, onNeedLogin) { slot.value = null } }
                    HorizontalDivider(color = AppColors.line)
                    // Each edit also clears the error line, so an old validation message
                    // disappears while the user types.
                    ClubFieldRow("名称") { ClubTextInput(name.value, "请输入俱乐部名称") { name.value = it; error.value = null } }
                    HorizontalDivider(color = AppColors.line)
                    // The keyboard is dismissed before the city picker opens, just as before
                    // opening the image picker.
                    ClubFieldRow("所在城市", onClick = { clubCreateScreenDismissKeyboard(focusManager, keyboard); pickingCity.value = true }) {
                        Text(cityState.value?.name ?: "未设置", color = if (cityState.value == null) AppColors.sub else AppColors.ink)
                    }
                    HorizontalDivider(color = AppColors.line)
                    ClubFieldRow("简介") { ClubTextInput(intro.value, "简单介绍一下你们的俱乐部吧") { intro.value = it; error.value = null } }
                }
            }
            error.value?.let { Text(it, color = AppColors.dangerDeep, modifier = Modifier.padding(top = 10.dp)) }
        }
        WildPrimaryButton(
            "创建",
            onClick = {
                scope.launch {
                    // The task receives the screen scope as well as running inside a coroutine
                    // launched from that scope.
                    ClubCreateSubmitTask(scope, focusManager, keyboard, name, error, intro, cityState, slot, presetPick, lastAttempt, submitting, onCreated, onNeedLogin, memberAsk)(this)
                }
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            enabled = !submitting.value,
        )
    }
    // Shown only when back was pressed on a dirty form. The confirm button is what calls onPop.
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            title = { Text("放弃创建?") },
            text = { Text("填写的内容不会保存") },
            confirmButton = { ClubCreateDiscardConfirmButton(onPop, confirmDiscard)() },
            dismissButton = { ClubCreateDiscardCancelButton(confirmDiscard)() },
        )
    }
    if (pickingCity.value) {
        // Choosing a city closes the picker and stores the choice, which can change the dirty
        // state.
        ClubCityPickerDialog(onDismiss = { pickingCity.value = false }) { c ->
            pickingCity.value = false
            cityState.value = c
        }
    }
}
