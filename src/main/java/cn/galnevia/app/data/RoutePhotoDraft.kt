/*
 * Keeps a Compose-observable list of route photo upload slots, capped at MAX_PHOTOS, and derives
 * upload and failure status from it. add fills only the free capacity, uploadAll uploads the slots
 * one by one and gathers their ids, and absorb passes image-invalid errors to the slots.
 */
package cn.galnevia.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Selection of up to three route photos, uploaded as [ImageUploadKind.ROUTE_COVER] slots.
 */
class RoutePhotoDraft {
    val slots = mutableStateListOf<ImageUploadSlot>()
    var pickError: String? by mutableStateOf(null)

    /**
     * Coerced to zero so take() in add never gets a negative count.
     */
    val remaining: Int
        get() = (MAX_PHOTOS - slots.size).coerceAtLeast(0)

    val isUploading: Boolean
        get() = slots.any { it.isUploading }

    val hasFailure: Boolean
        get() = slots.any { it.failure != null }

    val failureText: String?
        get() = slots.firstNotNullOfOrNull { it.failure?.text }

    fun add(prepared: List<PreparedImage>) {
        // With two slots filled, remaining is 1, so only the first prepared image is added and the
        // rest are dropped.
        prepared.take(remaining).forEach {
            slots.add(ImageUploadSlot(ImageUploadKind.ROUTE_COVER, it))
        }
    }

    fun remove(slot: ImageUploadSlot) {
        slots.removeAll { it.id == slot.id }
    }

    /** Upload every selected slot in order. Returns null if any upload fails. */
    suspend fun uploadAll(onNeedLogin: () -> Unit = {}): List<String>? {
        val ids = mutableListOf<String>()
        // Iterates a copy of the list and stops at the first upload with no result, so later slots
        // are not uploaded.
        for (slot in slots.toList()) {
            ids += slot.upload(onNeedLogin)?.id ?: return null
        }
        return ids
    }

    fun absorb(e: Throwable): Boolean {
        // False means the throwable is not an image-invalid error, and the caller must handle it.
        val inv = ImageInvalidError.of(e) ?: return false
        absorb(inv)
        return true
    }

    fun absorb(inv: ImageInvalidError) {
        ImageInvalidError.apply(inv, slots.toList())
    }

    companion object {
        const val MAX_PHOTOS = 3
    }
}
