/*
 * Builds the club settings editor: a badge picker with name, city and intro rows, plus a separate
 * contact-settings section. ClubSettingsBody reads and writes the caller's MutableState holders
 * through property delegates, so every edit replaces the shared form, badge slot or city-picker
 * flag in place. ClubContactSettings takes an immutable form instead and reports each change by
 * passing a copied form to onForm. Two private helpers are shared by both: FieldEditor for
 * borderless text input with a placeholder, and ContactChoice for two-option segment rows whose
 * index maps onto form fields.
 */
package cn.galnevia.app.ui.clubs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ClubBadgePreset
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubSettingsForm
import cn.galnevia.app.data.ImageUploadSlot
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.theme.Spacing

/** 头像（预设选择 / 自定义上传）+ 名称/城市/简介表单行。 */
@Composable
internal fun ClubSettingsBody(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    formState: MutableState<ClubSettingsForm>,
    pickBadge: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imageOnly: PickVisualMediaRequest,
    detail: ClubDetail,
    badgeSlotState: MutableState<ImageUploadSlot?>,
    presetsState: MutableState<List<ClubBadgePreset>>,
    originalState: MutableState<ClubSettingsForm>,
    onNeedLogin: () -> Unit,
    pickingCityState: MutableState<Boolean>,
) {
    // Reads through these delegates see the current state value, and assignments replace it. Only
    // form and badgeSlot are vars because only they are written here.
    var form by formState
    var badgeSlot by badgeSlotState
    val presets by presetsState
    val original by originalState
    // Clears focus, then hides the keyboard, so the text field is released before the album picker
    // or city picker opens.
    fun dismissKeyboard() {
        focusManager.clearFocus()
        keyboard?.hide()
    }
    Column {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 头像：点选预设或上传自定义；自定义优先展示本地预览 + 上传状态行
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The delegated badgeSlot cannot be smart-cast, so it is copied into a local val
                // first and null-checked once.
                val slot = badgeSlot
                if (slot != null) {
                    Image(
                        bitmap = slot.preview.asImageBitmap(), contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(56.dp).clip(CircleShape),
                    )
                } else {
                    // 预设图只在与原设置不同时展示，否则沿用待审核/当前头像
                    val shownUrl = form.badgePreset?.let { p -> presets.firstOrNull { it.preset == p }?.url }
                        ?.takeIf { form.badgePreset != original.badgePreset }
                        ?: detail.settings?.review?.pendingBadgeUrl
                        ?: detail.card.badgeUrl
                    // A preset URL is shown only when the chosen preset differs from the original
                    // and exists in presets. For example, if both are preset 3, the chain falls
                    // through to pendingBadgeUrl and then to card.badgeUrl. An unknown preset id
                    // also falls through.
                    ClubBadge(url = shownUrl, name = form.name, seed = detail.id, size = 56.dp)
                }
                if (slot != null) {
                    // Keyed on the state holders, not their values; the lambda reads form and
                    // original through delegates when it runs, so it still sees current values.
                    // Dropping a custom upload restores the original preset, not any preset picked
                    // earlier.
                    val onClearBadge: () -> Unit = remember(formState, originalState) {
                        {
                            badgeSlot = null
                            form = form.copy(badgePreset = original.badgePreset)
                        }
                    }
                    ImageUploadStatusLine(slot, onNeedLogin, onClearBadge)
                }
            }
            // A custom upload and a preset are kept mutually exclusive: no preset is highlighted
            // while a slot exists, and selecting a preset clears the slot.
            ClubBadgeChooser(
                presets = presets,
                selectedPreset = form.badgePreset.takeIf { badgeSlot == null },
                onSelectPreset = remember(formState) {
                    { p: Int -> form = form.copy(badgePreset = p); badgeSlot = null }
                },
                onPickFromAlbum = remember(focusManager, keyboard, pickBadge, imageOnly) {
                    { dismissKeyboard(); pickBadge.launch(imageOnly) }
                },
            )
        }
        HorizontalDivider(color = AppColors.line)
        // Each keystroke copies the form with only name replaced; the other fields are kept.
        ClubFieldRow("名称") { FieldEditor(form.name, { form = form.copy(name = it) }, placeholder = "请输入俱乐部名称") }
        HorizontalDivider(color = AppColors.line)
        // City is not typed in place; clicking only raises pickingCityState, and nothing here
        // resets it.
        ClubFieldRow("所在城市", onClick = remember(focusManager, keyboard) {
            { dismissKeyboard(); pickingCityState.value = true }
        }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                // Blank covers whitespace-only names too, so "  " shows the 未设置 placeholder in the
                // muted colour.
                Text(
                    form.cityName.ifBlank { "未设置" },
                    style = MaterialTheme.typography.titleMedium,
                    color = if (form.cityName.isBlank()) AppColors.sub else AppColors.ink,
                )
                WtIcon.Chevron(Modifier.size(13.dp), AppColors.sub, strokeWidth = 1.8f)
            }
        }
        HorizontalDivider(color = AppColors.line)
        // Intro is the only multi-line field; it starts at one line and grows with its content.
        ClubFieldRow("简介") { FieldEditor(form.intro, { form = form.copy(intro = it) }, placeholder = "简单介绍一下你们的俱乐部吧", singleLine = false, minLines = 1) }
    }
}

/** 联系方式:微信号、群二维码(同徽章一样经 [ImageUploadSlot] 上传)、是否显示与谁能看到。 */
@Composable
internal fun ClubContactSettings(
    form: ClubSettingsForm,
    onForm: (ClubSettingsForm) -> Unit,
    qrSlot: ImageUploadSlot?,
    qrUrl: String?,
    onPickQr: () -> Unit,
    onClearQr: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Holds no state of its own: every control rebuilds the form with one field changed and hands
    // it to onForm.
    Column {
        ClubFieldRow("微信号") { FieldEditor(form.wechatId, { onForm(form.copy(wechatId = it)) }, placeholder = "选填") }
        HorizontalDivider(color = AppColors.line)
        // The whole row calls onPickQr, so tapping it replaces an existing or in-progress QR
        // image.
        ClubFieldRow("群二维码", onClick = onPickQr) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A freshly picked QR shows its local preview and upload state; otherwise the current one.
                if (qrSlot != null) {
                    Image(bitmap = qrSlot.preview.asImageBitmap(), contentDescription = null, modifier = Modifier.size(40.dp))
                    ImageUploadStatusLine(qrSlot, onNeedLogin, onClearQr)
                } else if (qrUrl != null) {
                    ClubRemoteImage(clubImageModel(qrUrl), "群二维码", Modifier.size(40.dp))
                } else {
                    Text("上传群二维码", style = MaterialTheme.typography.bodyLarge, color = AppColors.sub)
                }
            }
        }
        HorizontalDivider(color = AppColors.line)
        // Index 0 means hidden and index 1 means shown. For scope, only "all" maps to 1; any other
        // string, including "members", shows as 0, and choosing 0 writes "members".
        ContactChoice("显示微信号", listOf("隐藏", "显示"), if (form.showWechat) 1 else 0) { onForm(form.copy(showWechat = it == 1)) }
        ContactChoice("显示群二维码", listOf("隐藏", "显示"), if (form.showQr) 1 else 0) { onForm(form.copy(showQr = it == 1)) }
        ContactChoice("谁能看到", listOf("仅成员", "所有人"), if (form.contactScope == "all") 1 else 0) {
            onForm(form.copy(contactScope = if (it == 1) "all" else "members"))
        }
    }
}

/**
 * The label takes the remaining width through weight(1f), which pushes the segment control to the
 * right edge; selected is the index into options.
 */
@Composable
private fun ContactChoice(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppColors.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        ClubSegment(options, selected, onSelect)
    }
}

/** 无内边距的编辑框，空值时显示占位文字。 */
@Composable
private fun FieldEditor(value: String, onChange: (String) -> Unit, placeholder: String,
                        singleLine: Boolean = true, minLines: Int = 1) {
    // BasicTextField draws no padding or placeholder, so decorationBox adds them. The placeholder
    // is drawn before inner() in the same Box, so the cursor and text sit on top. It shows only
    // when the value is exactly empty, so a single space hides it.
    BasicTextField(
        value = value, onValueChange = onChange, singleLine = singleLine,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = AppColors.ink),
        cursorBrush = SolidColor(AppColors.brand),
        minLines = minLines,
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, style = MaterialTheme.typography.bodyLarge, color = AppColors.sub)
                inner()
            }
        },
    )
}
