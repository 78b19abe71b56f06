/*
 * Compose button that, only when the album is available, launches saveCardToAlbum in the given
 * scope on tap.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.data.TripPhotoAlbum
import cn.galnevia.app.ui.common.WildSecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** “存到相册”按钮:仅在 [TripPhotoAlbum.available] 时呈现。 */
@Composable
internal fun SaveAlbumButton(scope: CoroutineScope, render: suspend () -> Bitmap, ctx: Context) {
    if (!TripPhotoAlbum.available) return
    // Keyed on all three arguments, so the same click lambda survives recompositions until scope,
    // render or ctx changes.
    val onClick: () -> Unit = remember(scope, render, ctx) {
        { scope.launch { saveCardToAlbum(ctx, render) } }
    }
    WildSecondaryButton("存到相册", onClick)
}
