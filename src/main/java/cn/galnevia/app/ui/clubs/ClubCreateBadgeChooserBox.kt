/*
 * Renders the club-creation badge chooser inside a box padded by 14 dp. It works on MutableState
 * objects that the caller owns and shares with the rest of the screen: the preset list, the chosen
 * preset index and the uploaded image slot. These are read on each recomposition. Choosing a
 * preset clears the slot. Choosing from the album closes the keyboard and opens the system photo
 * picker, limited to images.
 */
package cn.galnevia.app.ui.clubs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ClubBadgePreset
import cn.galnevia.app.data.ClubBadgePresets
import cn.galnevia.app.data.ImageUploadSlot

internal class ClubCreateBadgeChooserBox(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val presets: MutableState<List<ClubBadgePreset>>,
    private val slot: MutableState<ImageUploadSlot?>,
    private val presetPick: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.padding(14.dp), contentAlignment = Alignment.TopStart) {
            val presetList = presets.value
            // An uploaded image hides the preset selection.
            val badgePick =
                if (slot.value == null) presetPick.value else null
            // Remembered with no keys, so the lambda keeps the presetPick and slot states captured
            // on first composition. The new index comes from ClubBadgePresets.tapInCreate, given
            // the old index and the tapped one.
            val onPick = remember {
                { i: Int ->
                    presetPick.value = ClubBadgePresets.tapInCreate(presetPick.value, i)
                    // Picking a preset drops any uploaded image.
                    if (presetPick.value != null) {
                        slot.value = null
                    }
                }
            }
            // Rebuilt only when the focus manager, keyboard controller or launcher changes.
            val onChoose = remember(focusManager, keyboard, pick) {
                {
                    // The keyboard is hidden before the picker is launched.
                    clubCreateScreenDismissKeyboard(focusManager, keyboard)
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
            ClubBadgeChooser(
                presets = presetList,
                selectedPreset = badgePick,
                onSelectPreset = onPick,
                onPickFromAlbum = onChoose,
            )
        }
    }
}
