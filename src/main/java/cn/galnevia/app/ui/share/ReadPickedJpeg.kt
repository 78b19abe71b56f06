/*
 * Reads all bytes behind the URI; a thrown error or null stream gives null, else
 * TripPhotoCodec.normalize's result.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.net.Uri
import cn.galnevia.app.data.TripPhotoCodec

internal fun readPickedJpeg(ctx: Context, uri: Uri): ByteArray? =
    runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
        .getOrNull()?.let { TripPhotoCodec.normalize(it) }
