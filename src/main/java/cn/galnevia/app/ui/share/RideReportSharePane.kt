package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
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
 * 骑行报告海报的分享弹窗:上面是这一期的海报预览,下面选样式(照片版再选底图)与数据项,
 * 底部操作栏把渲染好的海报交给微信或系统分享。照片版没有照片时预览是示意卡,不能分享。
 */
@Composable
fun RideReportSharePane(target: RideReportShareTarget, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val styleKey = rememberSaveable { mutableStateOf((target.fixtureStyle ?: target.defaultStyle).key) }
    val style = RideReportCardStyle.of(styleKey.value) ?: target.defaultStyle
    val itemNames = rememberSaveable { mutableStateOf((target.fixtureItems ?: target.data.defaultItems).map { it.name }) }
    // Only the items the chosen style offers go on the card.
    val items = target.data.availableItems(style).filter { it.name in itemNames.value }.toSet()
    val nickSel = rememberShareNicknameSel()
    val nickname = ShareNickname.available(ProfileStore.isLoggedIn, ProfileStore.nickname)
    val cardNick = ShareNickname.shown(nickname, nickSel.value).orEmpty()
    val isPhoto = style == RideReportCardStyle.PHOTO
    val photos = remember(target.tripIds, TripPhotoStore.revision) { target.tripIds.flatMap { TripPhotoStore.list(it) } }
    val albumJpeg = remember { mutableStateOf<ByteArray?>(null) }
    val pickedKey = rememberSaveable { mutableStateOf("") }
    // The picked photo while it is still there, otherwise the period's first one; empty: none.
    val selectedKey = pickedKey.value.takeIf { k -> if (k == "album") albumJpeg.value != null else photos.any { it.file.path == k } }
        ?: photos.firstOrNull()?.file?.path.orEmpty()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAlbumPhoto(context, uri, albumJpeg, pickedKey) }
    }
    val albumThumb = produceState<Bitmap?>(null, albumJpeg.value) {
        value = withContext(Dispatchers.Default) { loadCardBitmap("album", albumJpeg) }
    }
    val photoLoading = remember { mutableStateOf(false) }
    val photo = produceState<Bitmap?>(null, isPhoto, selectedKey, albumJpeg.value) {
        photoLoading.value = true
        value = if (isPhoto && selectedKey.isNotEmpty()) withContext(Dispatchers.IO) { loadCardBitmap(selectedKey, albumJpeg) } else null
        photoLoading.value = false
    }
    val sampleOnly = isPhoto && selectedKey.isEmpty()
    val brandIcon = remember { BitmapFactory.decodeResource(context.resources, R.drawable.brand_icon) }
    val preview = produceState<Bitmap?>(null, style, items, photo.value, cardNick) {
        value = withContext(Dispatchers.Default) { renderPreviewCard(target, style, items, isPhoto, photo.value, brandIcon, cardNick) }
    }
    val full = remember { mutableStateOf(target.fixtureFullOpen) }
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            RideReportPreviewUi(sampleOnly, preview, full)(
                Modifier.fillMaxWidth().height(320.dp).padding(horizontal = 16.dp), Alignment.Center,
            )
            RideReportSharePaneOptionsUi(
                target, style, styleKey, isPhoto, photos, selectedKey, pickedKey, { pick.launch("image/*") },
                items, nickname, nickSel, itemNames, albumThumb,
            )
        }
        RideReportSharePaneActionsUi(
            sampleOnly, photoLoading.value,
            { withContext(Dispatchers.Default) { renderNowCard(target, style, items, isPhoto, photo.value, brandIcon, cardNick) } },
            onDone, isLandscape(), preview,
        )
    }
    val pv = preview.value
    if (full.value && pv != null) {
        Dialog(onDismissRequest = { full.value = false }) {
            Image(pv.asImageBitmap(), "分享卡预览", Modifier.fillMaxWidth().clickable { full.value = false }, contentScale = ContentScale.Fit)
        }
    }
}
