package cn.galnevia.app.ui.share

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.PhotoCodec
import java.io.File

/** 相册封面单独存(它不是轨迹照片),其他 key 是照片文件路径 */
fun loadCardBitmap(k: String, albumJpeg: MutableState<ByteArray?>): Bitmap? =
    if (k == "album") albumJpeg.value?.let { PhotoCodec.decodeForCrop(it) }
    else PhotoCodec.decodeSampled(File(k), 1080)
