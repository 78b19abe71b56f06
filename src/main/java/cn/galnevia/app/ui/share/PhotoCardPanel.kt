/*
 * Builds the photo-card share step: a live card preview, the photo, stat and nickname options, and
 * the share actions. The stat choice is kept as names and mapped back onto the available stats.
 * The photo is either the picked trip photo (falling back to the first one) or an album pick held
 * as JPEG bytes. `produceState` re-renders the card off the main thread whenever any input
 * changes. The rendered bitmap is handed to the share actions only when a real photo exists, and
 * the same bitmap feeds the zoom dialog.
 */
package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.galnevia.app.R
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.isLandscape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 照片卡分享步骤:上面是照片卡预览(这一趟的照片或相册选的一张,盖上勾选的统计项与昵称),
 * 下面是选照片 / 选统计项 / 昵称开关,底部是分享按钮。没有照片时预览用示例图,不能分享。
 */
@Composable
fun PhotoCardPanel(data: RideCardData, args: PhotoPanelArgs, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cardData = remember(data) { PhotoCardData.from(data) }
    val available = remember(cardData) { PhotoCardSpec.availableStats(cardData) }
    // Kept by name so the choice survives rotation; the order is the order the rider picked them.
    val selectedNames = rememberSaveable { mutableStateOf(PhotoCardSpec.defaultSelection(available).map { it.name }) }
    // Names no longer among the available stats are dropped. Kotlin's `toSet` keeps insertion
    // order, so the picked order survives.
    val selected = selectedNames.value.mapNotNull { n -> available.firstOrNull { it.name == n } }.toSet()
    val nickSel = rememberShareNicknameSel()
    val nickname = ShareNickname.available(ProfileStore.isLoggedIn, ProfileStore.nickname)
    // Empty when no nickname is available or the rider turned it off, so the card is drawn without
    // one.
    val cardNick = ShareNickname.shown(nickname, nickSel.value).orEmpty()
    // The list is re-read when the trip id changes or when `TripPhotoStore` bumps its revision,
    // for example after the camera adds a photo.
    val photos = remember(args.tripId, TripPhotoStore.revision) { TripPhotoStore.list(args.tripId) }
    val chosenStamp = rememberSaveable { mutableStateOf(args.startPhotoStamp) }
    // Kept only in memory, so an album pick is lost on rotation, while `chosenStamp` is restored.
    val albumJpeg = remember { mutableStateOf<ByteArray?>(null) }
    // The chosen photo while it still exists, otherwise the first one of the trip.
    val effectiveStamp = chosenStamp.value?.takeIf { s -> photos.any { it.stamp == s } } ?: photos.firstOrNull()?.stamp
    // True only when the trip has no photos and nothing was picked from the album.
    val noPhoto = photos.isEmpty() && albumJpeg.value == null
    val camera = rememberTripCamera(args.tripId)
    // A null uri, meaning the picker was cancelled, is ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { PhotoPickHandler(context, uri, albumJpeg, chosenStamp)() }
    }
    val brandIcon = remember { BitmapFactory.decodeResource(context.resources, R.drawable.brand_icon) }
    // Restarts on any change to the card inputs. Rendering runs on `Dispatchers.Default`, and a
    // sample card is drawn when no photo bitmap can be loaded.
    val preview = produceState<Bitmap?>(null, cardData, selected, effectiveStamp, albumJpeg.value, cardNick, photos) {
        value = withContext(Dispatchers.Default) {
            val photo = PhotoBitmapLoader(photos, albumJpeg, effectiveStamp)()
            if (photo != null) CardRenderTask(cardData, selected, photo, brandIcon, cardNick)()
            else sampleCardBitmap(cardData, selected, brandIcon, cardNick)
        }
    }
    // A sample card is never shared, so the actions see no card until a real photo is there.
    val shareable = remember { mutableStateOf<Bitmap?>(null) }
    // Reassigned on every composition, so it follows both the latest render and whether a photo
    // now exists.
    shareable.value = if (noPhoto) null else preview.value
    val zoomPreview = remember { mutableStateOf(false) }
    val landscape = isLandscape()
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp, 16.dp, 16.dp, 0.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val pv = preview.value
            // The preview's aspect ratio follows the rendered bitmap, and falls back to 4:3 before
            // the first render.
            PreviewUi(pv, noPhoto, zoomPreview)(
                Modifier.fillMaxWidth().aspectRatio(pv?.let { it.width.toFloat() / it.height } ?: (4f / 3f)),
            )
            PhotoCardOptionsUi(
                noPhoto = noPhoto,
                available = available,
                nickname = nickname,
                camera = camera,
                pickAlbum = { pick.launch("image/*") },
                photos = photos,
                chosenStamp = chosenStamp,
                effectiveStamp = effectiveStamp,
                albumJpeg = albumJpeg,
                nickSel = nickSel,
                selected = selected,
                selectedNames = selectedNames,
            )
        }
        ShareActionsUi(onDone = onDone, landscape = landscape, card = shareable)
    }
    val pv = preview.value
    // Opens only when a rendered bitmap exists; tapping the image or outside it closes the dialog.
    if (zoomPreview.value && pv != null) {
        Dialog(onDismissRequest = { zoomPreview.value = false }) {
            Image(
                bitmap = pv.asImageBitmap(),
                contentDescription = "照片卡预览",
                modifier = Modifier.fillMaxWidth().clickable { zoomPreview.value = false },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
