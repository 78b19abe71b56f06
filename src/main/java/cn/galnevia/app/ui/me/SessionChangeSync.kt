/*
 * Keeps the profile screen's state in step with the store's session token, comparing it with the
 * last token seen.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ProfileStore

// Resets drafts, errors and dialogs when the session token changes; otherwise only syncs drafts.
internal fun onSessionChanged(
    lastToken: MutableState<String?>,
    nickDirty: MutableState<Boolean>,
    focus: MutableState<Field?>,
    nickname: MutableState<String>,
    bioDirty: MutableState<Boolean>,
    bio: MutableState<String>,
    nickError: MutableState<String?>,
    showLogoutConfirm: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    val token = ProfileStore.sessionToken
    if (token != lastToken.value) {
        // The token is stored first, so later calls with the same token fall through to the plain
        // draft sync.
        lastToken.value = token
        nickError.value = null
        ProfileStore.clearDeleteAccountError()
        showLogoutConfirm.value = false
        showDeleteConfirm.value = false
        // Only a live session reloads the nickname and clears its dirty flag; after logout the
        // nickname draft keeps its value.
        if (token != null) {
            nickDirty.value = false
            nickname.value = ProfileStore.profile.nickname
        }
        // A focused or edited bio keeps its value even across a session change.
        if (!bioDirty.value && focus.value != Field.BIO) {
            bio.value = ProfileStore.profile.bio
        }
    } else {
        syncDrafts(nickDirty, focus, nickname, bioDirty, bio)
    }
}
