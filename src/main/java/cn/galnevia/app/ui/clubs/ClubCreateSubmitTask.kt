/*
 * Wraps the screen's submit routine as a suspend (CoroutineScope) -> Unit, holding every input it
 * needs as constructor fields, so one object can be passed wherever such a block is expected.
 * Invoking it forwards all fourteen fields to clubCreateScreenSubmit. The form text, city, badge
 * choice, error, last attempt, submitting flag and member prompt are MutableState shared with the
 * rest of the create screen.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.galnevia.app.data.ClubCity
import cn.galnevia.app.data.ClubCreateBody
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ImageUploadSlot
import kotlinx.coroutines.CoroutineScope

internal class ClubCreateSubmitTask(
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val intro: MutableState<String>,
    private val city: MutableState<ClubCity?>,
    private val slot: MutableState<ImageUploadSlot?>,
    private val presetPick: MutableState<Int?>,
    private val lastAttempt: MutableState<Pair<ClubCreateBody, String?>?>,
    private val submitting: MutableState<Boolean>,
    private val onCreated: (ClubDetail) -> Unit,
    private val onNeedLogin: () -> Unit,
    private val memberAsk: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The stored scope is passed on instead of the coroutineScope argument. The arguments are
        // positional, so their order must match the parameters of clubCreateScreenSubmit.
        clubCreateScreenSubmit(
            scope, focusManager, keyboard, name, error, intro, city, slot,
            presetPick, lastAttempt, submitting, onCreated, onNeedLogin, memberAsk,
        )
    }
}
