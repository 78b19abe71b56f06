package cn.galnevia.app.ui.me

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import cn.galnevia.app.data.PhotoCodec

import java.io.File

/** 解码爱车图片；失败返回 null。 */
internal fun decodeVehicleImage(file: File, maxPx: Int): ImageBitmap? =
    PhotoCodec.decodeSampled(file, maxPx)?.asImageBitmap()
