/*
 * Shows a full-screen view of the club QR image given by `full`, under a top bar whose back action
 * calls onDismiss. When TripPhotoAlbum reports the album as available, a save button launches a
 * coroutine on the caller's scope. That coroutine fetches the image again as a square-cropped
 * bitmap, writes it to the album as a PNG, and reports the outcome with a toast through the
 * caller's context. Both the scope and the context are borrowed from the caller and are not owned
 * here.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.TripPhotoAlbum
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClubQrViewerContent(
    private val onDismiss: () -> Unit,
    private val full: String,
    private val scope: CoroutineScope,
    private val ctx: Context,
) {
    @Composable
    fun Content() {
            Column(
                Modifier.fillMaxSize().background(AppColors.bg)
                    .statusBarsPadding().navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ClubTopBar(onDismiss) { Text("群二维码") }
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The height is capped at 420 dp and ContentScale.Fit scales the image down,
                    // so a tall QR image stays whole on screen instead of being cut off.
                    ClubRemoteImage(
                        full,
                        "群二维码",
                        Modifier.fillMaxWidth().heightIn(max = 420.dp).clip(RoundedCornerShape(12.dp)),
                        ContentScale.Fit,
                    )
                    // With no album available the button is not composed at all, so there is no
                    // save path.
                    if (TripPhotoAlbum.available) {
                        Spacer(Modifier.height(20.dp))
                        WildPrimaryButton(
                            "保存到相册",
                            {
                                // The save runs on the caller's scope, so its lifetime follows
                                // that scope rather than this composable.
                                scope.launch {
                                    try {
                                        // The saved image is fetched and cropped separately, so it
                                        // can differ from the displayed one, which is Fit-scaled
                                        // and uncropped.
                                        val bmp = ClubImageLoading.fetchAndCropSquareBitmap(full)
                                        val ok = TripPhotoAlbum.savePngToAlbum(
                                            ctx,
                                            bmp,
                                            "club_qr_${System.currentTimeMillis()}",
                                        )
                                        // A false result and any thrown exception below both end
                                        // in the same failure toast.
                                        if (ok) ctx.toast("已保存到相册") else ctx.toast("保存失败")
                                    } catch (e: Exception) {
                                        ctx.toast("保存失败")
                                    }
                                }
                            },
                            Modifier.width(220.dp),
                            height = 50.dp,
                        )
                    }
                }
            }
    }
}
