/*
 * Refreshes the bio draft from the saved profile, leaving it alone while the field is focused or
 * holds unsaved edits.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.UserProfile

internal fun syncBioDraft(
    profile: UserProfile,
    focus: MutableState<Field?>,
    bioDirty: MutableState<Boolean>,
    bio: MutableState<String>,
) {
    if (focus.value != Field.BIO && !bioDirty.value) {
        bio.value = profile.bio
    }
}
