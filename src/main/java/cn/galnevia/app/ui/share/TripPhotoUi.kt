/*
 * Compose UI for a trip's photos: the camera entry, the thumbnail strip, album saving, and the
 * dialogs shown before leaving or discarding a trip. Before launching the system camera,
 * rememberTripCamera records the shot in progress in two places: in saveable state and in
 * PendingCameraShot. The result callback splits that record and passes it to saveCapture, which
 * moves the file into TripPhotoStore and reports the outcome. TripPhotoStrip re-reads the store on
 * each revision and draws PhotoThumb tiles whose long-press menu leads to saveToAlbum or a delete
 * confirmation. Album and file work runs on the IO dispatcher, and the toasts are shown after it
 * returns.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cn.galnevia.app.data.DiscardTripPrompt
import cn.galnevia.app.data.PendingCameraShot
import cn.galnevia.app.data.TripPhotoAlbum
import cn.galnevia.app.data.TripPhotoRules
import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.galnevia.app.data.CameraIngest

/**
 * Keeps one TripNotice per call site across recompositions, and calls KeepFor on it at every
 * composition.
 */
@Composable
fun rememberTripNotice(): TripNotice = remember { TripNotice() }.also { it.KeepFor() }

/**
 * True only when some installed activity can handle the image-capture intent.
 */
fun cameraAvailable(context: Context): Boolean {
    val probe = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
    return probe.resolveActivity(context.packageManager) != null
}

/**
 * Camera entry for a trip: returns null when there is no camera app or the trip id is invalid.
 * Messages go to [notice] when given, otherwise to a Toast.
 */
@Composable
fun rememberTripCamera(
    tripId: String?,
    notice: TripNotice? = null,
    onOpen: (TripPhotoStore.Photo) -> Unit = {},
): TripCamera? {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both the launcher callback and the remembered TripCamera lambda outlive a single
    // composition, so they read onOpen and notice through these holders to see the latest values.
    val onOpenState = rememberUpdatedState(onOpen)
    val noticeState = rememberUpdatedState(notice)
    // "tripId|fileName" of the shot in progress; saved so the result still finds its trip after process death.
    val pending = rememberSaveable { mutableStateOf<String?>(null) }
    // When there is no notice, the message falls back to a short Toast.
    val showMessage: (String) -> Unit = remember(noticeState, context) {
        { msg -> noticeState.value?.show(msg) ?: Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }
    // The marker is cleared before any other work, so a second delivery of the result finds null
    // and ingests nothing. For example, "t1|cap_42.jpg" splits into trip "t1" and file
    // "cap_42.jpg".
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val marker = pending.value
        pending.value = null
        if (marker == null) return@rememberLauncherForActivityResult
        val id = marker.substringBefore('|')
        val fileName = marker.substringAfter('|')
        scope.launch { saveCapture(showMessage, id, ok, context, fileName, onOpenState) }
    }
    // The camera probe runs once per call site, not on every recomposition.
    val hasCamera = remember { cameraAvailable(context) }
    // The saveable marker and the launcher are set up before this check, so they exist whichever
    // way it goes.
    if (!hasCamera || !TripPhotoRules.isValidTripId(tripId)) return null
    // Rebuilt only when tripId or notice changes. The block is the action run by take(), and the
    // `!!` below relies on the validity check above.
    return remember(tripId, notice) { TripCamera(notice) {
        // The limit is checked against the store's count at tap time, before any file is created.
        if (TripPhotoRules.isFull(TripPhotoStore.count(tripId))) {
            showMessage("最多 9 张,可在结束页删除后再拍")
            return@TripCamera
        }
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        // Drop leftovers from earlier captures.
        dir.listFiles()?.forEach { it.delete() }
        // The file is named with the current millisecond, and it lives in the cache directory that
        // saveCapture later rebuilds by file name alone.
        val temp = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        // FileProvider rejects files outside its configured paths, and the authority must match
        // the declared provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", temp)
        // Both records are written before launch, so the callback and PendingCameraShot can match
        // the result to this trip and file. PendingCameraShot clears its record later through
        // clearIf(fileName).
        pending.value = "$tripId|${temp.name}"
        PendingCameraShot.begin(tripId!!, temp.name)
        launcher.launch(uri)
    } }
}

/**
 * Thumbnail strip of a trip's photos plus the camera tile; a long press on a thumbnail opens its menu.
 */
@Composable
fun TripPhotoStrip(tripId: String, camera: TripCamera?, onOpen: (TripPhotoStore.Photo) -> Unit, modifier: Modifier = Modifier, onMore: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Re-read the list whenever the store's revision changes.
    val tick = TripPhotoStore.revision
    val photos = remember(tripId, tick) { TripPhotoStore.list(tripId) }
    // Nothing is drawn when there are no photos and no camera entry.
    if (photos.isEmpty() && camera == null) return
    // selected holds the photo whose menu is open; toRemove holds the photo waiting for delete
    // confirmation.
    val selected = remember { mutableStateOf<TripPhotoStore.Photo?>(null) }
    val toRemove = remember { mutableStateOf<TripPhotoStore.Photo?>(null) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("照片", color = AppColors.sub, modifier = Modifier.weight(1f), style = WtType.caption)
            // The "All" button appears only when a callback is given and at least one photo
            // exists.
            if (onMore != null && photos.isNotEmpty()) TextButton(onClick = onMore, contentPadding = PaddingValues(horizontal = 8.dp), modifier = Modifier.height(32.dp)) { Text("All ›", color = AppColors.brand, style = WtType.caption) }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            photos.forEach { p ->
                Box {
                    PhotoThumb(p, 64, Modifier.combinedClickable(onClick = { onOpen(p) }, onLongClick = { selected.value = p }))
                    // Only the thumbnail equal to selected expands its menu, so at most one menu
                    // is open at a time.
                    DropdownMenu(expanded = selected.value == p, onDismissRequest = { selected.value = null }) {
                        DropdownMenuItem(text = { Text("Save to album") }, onClick = {
                            selected.value = null
                            scope.launch { saveToAlbum(ctx, p) }
                        })
                        // The menu closes first, and the confirmation dialog below then picks up
                        // toRemove.
                        DropdownMenuItem(text = { Text("Remove photo", color = AppColors.danger) }, onClick = { selected.value = null; toRemove.value = p })
                    }
                }
            }
            when {
                // At the photo limit, the camera tile gives way to a note. With no camera, neither
                // the tile nor the note is shown.
                camera != null && TripPhotoRules.isFull(photos.size) -> Text(
                    "最多 9 张",
                    color = AppColors.sub,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = WtType.micro,
                )
                camera != null -> Column(
                    Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, AppColors.line, RoundedCornerShape(10.dp))
                        .background(AppColors.card)
                        .combinedClickable(onClick = { camera.take() }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(Icons.Filled.PhotoCamera, null, tint = AppColors.brand, modifier = Modifier.size(22.dp))
                    Text("拍照", color = AppColors.ink, style = WtType.micro)
                }
            }
        }
    }
    // Delete confirmation for the photo picked in the menu.
    toRemove.value?.let { p ->
        AlertDialog(
            onDismissRequest = { toRemove.value = null },
            title = { Text("Delete this photo?") },
            text = { Text("Cannot be undone — the local copy is removed.", color = AppColors.sub) },
            confirmButton = { TextButton(onClick = { TripPhotoStore.delete(p); toRemove.value = null }) { Text("Remove", color = AppColors.danger) } },
            dismissButton = { TextButton(onClick = { toRemove.value = null }) { Text("Cancel", color = AppColors.sub) } },
        )
    }
}

/**
 * Saves one photo to the system album, marks it as saved on success and toasts the result.
 */
suspend fun saveToAlbum(ctx: Context, p: TripPhotoStore.Photo) {
    // The bytes are read and saved on IO, and the photo is marked as saved only when the album
    // save returns true.
    val ok = withContext(Dispatchers.IO) { TripPhotoAlbum.save(ctx, p.file.readBytes(), "GalneVia_${p.stamp}").also { if (it) TripPhotoStore.markSavedToAlbum(p) } }
    // The Toast is shown on the caller's dispatcher after the IO work returns.
    Toast.makeText(ctx, if (ok) "已存到相册" else "没存成功,稍后再试", Toast.LENGTH_SHORT).show()
}

/**
 * Saves the trip's photos not yet in the album; toasts only when there was something to save
 * and returns whether all of them were saved.
 */
suspend fun saveTripToAlbum(ctx: Context, tripId: String): Boolean {
    // The store runs the given saver on each unsaved photo and returns a summary with total,
    // allSaved and failureText.
    val r = withContext(Dispatchers.IO) {
        TripPhotoStore.saveUnsavedToAlbum(tripId) { p ->
            TripPhotoAlbum.save(ctx, p.file.readBytes(), "GalneVia_${p.stamp}")
        }
    }
    // When total is 0, no Toast appears and the function returns whatever allSaved the store
    // reports.
    if (r.total > 0) Toast.makeText(
        ctx,
        if (r.allSaved) "已存到相册" else r.failureText,
        Toast.LENGTH_SHORT,
    ).show()
    return r.allSaved
}

/**
 * Asks before discarding a trip with [unsaved] photos; the buttons follow [DiscardTripPrompt.choices].
 */
@Composable
fun DiscardTripDialog(unsaved: Int, onSaveThenDiscard: () -> Unit, onDiscard: () -> Unit, onCancel: () -> Unit) {
    // Which buttons appear, and in what order, depends on whether album saving is available.
    val choices = DiscardTripPrompt.choices(TripPhotoAlbum.available)
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Discard this trip?") },
        text = { Text(DiscardTripPrompt.body(unsaved)) },
        confirmButton = {
            // One button per choice, stacked and aligned to the end.
            Column(horizontalAlignment = Alignment.End) {
                // Each choice is wired to its matching callback.
                choices.forEach { choice ->
                    when (choice) {
                        DiscardTripPrompt.Choice.SAVE_THEN_DISCARD -> TextButton(onClick = onSaveThenDiscard) { Text(choice.label) }
                        DiscardTripPrompt.Choice.DISCARD -> TextButton(onClick = onDiscard) { Text(choice.label) }
                        DiscardTripPrompt.Choice.CANCEL -> TextButton(onClick = onCancel) { Text(choice.label) }
                    }
                }
            }
        },
    )
}

/**
 * Warns before leaving with [unsaved] photos: with album access it offers to save first,
 * otherwise it says the photos are deleted on leaving.
 */
@Composable
fun UnsavedPhotosDialog(unsaved: Int, onSaveThenLeave: () -> Unit, onLeave: () -> Unit, onStay: () -> Unit) {
    // Without the album, no save is offered. The confirm button keeps the user on the page, and
    // only Leave goes on.
    if (TripPhotoAlbum.available) AlertDialog(
        onDismissRequest = onStay,
        text = { Text(TripPhotoRules.leaveWarning(unsaved)) },
        confirmButton = { TextButton(onClick = onSaveThenLeave) { Text("Save & Go") } },
        dismissButton = { TextButton(onClick = onLeave) { Text("Leave") } },
    ) else AlertDialog(
        onDismissRequest = onStay,
        text = { Text("这一趟的 $unsaved 张照片离开后会删除") },
        confirmButton = { TextButton(onClick = onStay) { Text("Keep") } },
        dismissButton = { TextButton(onClick = onLeave) { Text("Leave") } },
    )
}

@Composable
fun PhotoThumb(p: TripPhotoStore.Photo, dp: Int, modifier: Modifier = Modifier, click: Boolean = false) {
    // produceState starts as null and decodes on IO, and a new path restarts the decode. If
    // decoding fails, the value stays null and only the background box shows.
    val image by produceState<ImageBitmap?>(null, p.file.path) {
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(p.file.path)?.asImageBitmap() }
    }
    val ring = RoundedCornerShape(10.dp)
    // The tile is a dp-by-dp square; for example, 64 gives 64.dp. The brand border is added only
    // when click is true.
    Box(modifier.size(dp.dp).clip(ring).background(AppColors.line).then(if (click) Modifier.border(2.dp, AppColors.brand, ring) else Modifier), contentAlignment = Alignment.TopStart) {
        image?.let { Image(it, "这一趟的照片", Modifier.size(dp.dp), contentScale = ContentScale.Crop) }
    }
}

/**
 * 相机回来后收下这一张:拍成功就入库(满额、行程已结束或图坏了给提示),拍失败只清临时文件;
 * 两种情况都清掉待处理记录。
 */
private suspend fun saveCapture(
    showMessage: (String) -> Unit,
    tripId: String,
    ok: Boolean,
    context: Context,
    fileName: String,
    onOpen: State<(TripPhotoStore.Photo) -> Unit>,
) {
    // The path is rebuilt in the same camera cache directory used at launch, so the file name is
    // enough to find it.
    val file = File(File(context.cacheDir, "camera"), fileName)
    // On a cancelled or failed capture, the temp file is removed, and the pending record is
    // cleared only if it still names this file.
    if (!ok) {
        withContext(Dispatchers.IO) { file.delete() }
        PendingCameraShot.clearIf(fileName)
        return
    }
    // Ingest runs on IO, and the pending record is cleared only after the store has handled the
    // file.
    val r = withContext(Dispatchers.IO) { TripPhotoStore.ingestCameraShot(tripId, file) }
    PendingCameraShot.clearIf(fileName)
    when (r.outcome) {
        // A newly added photo is opened through the latest onOpen.
        CameraIngest.ADDED -> r.photo?.let { onOpen.value(it) }
        CameraIngest.FULL -> showMessage("最多 9 张,可在结束页删除后再拍")
        CameraIngest.TRIP_GONE -> showMessage("这一趟已经结束,照片没有保存")
        CameraIngest.BAD_IMAGE -> showMessage("照片没存下来,再拍一张试试")
        // A missing file produces no message.
        CameraIngest.NO_FILE -> Unit
    }
}
