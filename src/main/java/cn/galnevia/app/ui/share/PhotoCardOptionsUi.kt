/*
 * Builds the options section of the photo-card share step. When noPhoto is true it shows only
 * capture and album buttons. Otherwise it shows a scrollable thumbnail strip ending in an album
 * tile, then stat and nickname chips. The composable holds no state of its own: every tap writes
 * into the MutableState holders the caller passes in. The caller's derived values (effectiveStamp,
 * selected) decide what is drawn as highlighted, so each write takes effect only after the caller
 * recomputes them and this function recomposes.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.TripPhotoStore
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

/**
 * 分享照片卡步骤里「选什么 / 写什么」的界面:无照时拍照/相册引导,有照时
 * 照片选择条 / 实用位多选 Chip / 可选昵称 / 超速提示。每个控件只是改 state(chosenStamp、
 * albumJpeg、selected、selectedNames、nickSel)。
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun PhotoCardOptionsUi(
    noPhoto: Boolean,
    available: List<PhotoStat>,
    nickname: String?,
    camera: TripCamera?,
    pickAlbum: () -> Unit,
    photos: List<TripPhotoStore.Photo>,
    chosenStamp: MutableState<Long?>,
    effectiveStamp: Long?,
    albumJpeg: MutableState<ByteArray?>,
    nickSel: MutableState<ShareNicknameSel>,
    selected: Set<PhotoStat>,
    selectedNames: MutableState<List<String>>,
) {
    // === 无照片:拍照 / 从相册选 ===
    if (noPhoto) {
        // Start alignment applies to the buttons, so they sit at the left edge of the column.
        Column(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // fillMaxWidth plus TextAlign.Center centres this caption even though the column
            // aligns its children to the start.
            Text(
                "这一趟还没有照片", color = AppColors.sub, style = WtType.caption,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
            )
            // 有相机时拍照为主按钮,相册降为次按钮
            if (camera != null) WildPrimaryButton("拍照", onClick = { camera.take() })
            // With no camera, the album button is the only button and takes the primary style, so
            // exactly one primary button is always shown.
            if (camera != null) WildSecondaryButton("从相册选", onClick = pickAlbum)
            else WildPrimaryButton("从相册选", onClick = pickAlbum)
        }
    } else {
        // === 有照片:照片缩略图横滑条,末尾是「从相册选」块 ===
        // 点缩略图把它设为底图(chosenStamp)并清掉相册照片(albumJpeg),两者互斥。
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The click lambda is remembered per state holder and photo, so the same instance is
            // reused across recompositions until either key changes.
            photos.forEach { p ->
                val on = remember(chosenStamp, p) {
                    { chosenStamp.value = p.stamp; albumJpeg.value = null }
                }
                // A thumbnail is marked only when no album image is set and its stamp equals
                // effectiveStamp. For example, with albumJpeg holding bytes, no thumbnail is
                // marked even if a stamp matches. Because the mark follows effectiveStamp rather
                // than chosenStamp, it reflects whatever stamp the caller resolves.
                PhotoThumb(p, 56, Modifier.combinedClickable(onClick = on),
                    click = albumJpeg.value == null && effectiveStamp != null && p.stamp == effectiveStamp)
            }
            // The album tile matches the 56dp thumbnails and shows a 2dp brand border whenever
            // albumJpeg is non-null. Tapping it only calls pickAlbum; nothing here clears
            // chosenStamp.
            Column(
                Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
                    .border(
                        if (albumJpeg.value != null) 2.dp else 1.dp,
                        if (albumJpeg.value != null) AppColors.brand else AppColors.line, RoundedCornerShape(10.dp),
                    )
                    .background(AppColors.card)
                    .combinedClickable(onClick = pickAlbum),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description, so the text below is its only label.
                Icon(Icons.Filled.AddPhotoAlternate, null, Modifier.size(20.dp), tint = AppColors.brand)
                Text("从相册选", color = AppColors.ink, style = WtType.micro)
            }
        }
        // === 实用位多选 chips ===
        // 实用位和昵称都没有时不画 chip 区。
        if (available.isNotEmpty() || nickname != null) {
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // isOn comes from the caller's selected set, while taps edit selectedNames by each
                // stat's name, so the chip's look changes only after the caller rebuilds selected.
                available.forEach { s ->
                    val isOn = s in selected
                    Box(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (isOn) AppColors.brandSoft else AppColors.card)
                            .border(1.dp, if (isOn) AppColors.brand else AppColors.line, RoundedCornerShape(50))
                            .clickable {
                                // For example, if selectedNames is [A] and the chip named A is on,
                                // a tap yields []; tapping an off chip named B gives [A, B]. List
                                // minus removes only the first matching entry.
                                selectedNames.value =
                                    if (isOn) selectedNames.value - s.name else selectedNames.value + s.name
                            }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(s.label, color = AppColors.ink, style = WtType.caption) }
                }
                // With a nickname, its two chips follow; they write nickSel.
                if (nickname != null) ShareNicknameChips(nickSel.value) { nickSel.value = it }
            }
            // 可选最高速度时附一句提示
            if (PhotoStat.MAX_SPEED in available) {
                // The notice depends only on MAX_SPEED being available, not on whether its chip is
                // selected.
                Text("野径 GalneVia 不鼓励超速、竞速行驶。",
                    color = AppColors.sub, style = WtType.micro, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
