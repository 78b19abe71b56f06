/*
 * Refreshes the nickname draft from the saved profile unless the nickname field has focus or
 * unsaved edits.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.UserProfile

internal fun syncNicknameDraft(
    profile: UserProfile,
    focus: MutableState<Field?>,
    nickDirty: MutableState<Boolean>,
    nickname: MutableState<String>,
) {
    if (focus.value != Field.NICK && !nickDirty.value) {
        nickname.value = profile.nickname
    }
}
