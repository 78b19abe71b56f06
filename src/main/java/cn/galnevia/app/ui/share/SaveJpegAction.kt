package cn.galnevia.app.ui.share

import android.content.Context
import cn.galnevia.app.data.TripPhotoAlbum

/**
 * 把数据卡 JPEG 存入照片库，返回是否成功。
 */
private suspend fun saveCardJpeg(ctx: Context, jpeg: ByteArray): Boolean =
    TripPhotoAlbum.save(ctx, jpeg, "GalneVia_card_${System.currentTimeMillis()}")
