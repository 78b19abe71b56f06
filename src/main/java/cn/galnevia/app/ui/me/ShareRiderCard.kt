/*
 * Renders the layer to a bitmap and encodes it as JPEG at quality 90 on the IO dispatcher. It
 * saves the bytes to the album under a timestamped name, then shows a toast with the outcome.
 */
package cn.galnevia.app.ui.me

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.ui.graphics.layer.GraphicsLayer
import cn.galnevia.app.data.TripPhotoAlbum
import cn.galnevia.app.ui.share.toShareBitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareRiderCard(layer: GraphicsLayer, density: Float, context: Context) {
    val bmp = layer.toShareBitmap(density)
    // ok is the Boolean that TripPhotoAlbum.save returns. The toast runs after withContext resumes
    // on the caller's context.
    val ok = withContext(Dispatchers.IO) {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // The millisecond timestamp gives each save its own name, unless two saves fall in the
        // same millisecond.
        val name = "GalneVia_card_${System.currentTimeMillis()}"
        TripPhotoAlbum.save(context, out.toByteArray(), name)
    }
    Toast.makeText(
        context,
        if (ok) "已存到相册" else "没存成功,稍后再试",
        Toast.LENGTH_SHORT
    ).show()
}
