/*
 * Builds a fixed demo ride card, seeds photo stores for a set of fixed trip ids with generated
 * landscape images, and renders and exports photo cards together with EXIF checks so they can be
 * inspected on a device. `seed` (or `seedFor`) fills `TripPhotoStore` and returns the demo trip's
 * stamps, which `exportAll` then looks up to pick its three source photos. `exportAll` also builds
 * a tagged camera-style JPEG and an 8000×6000 image, runs both through `TripPhotoCodec.normalize`,
 * and logs `exifReport` results. `exifReport` combines `ExifInterface` attributes with a raw JPEG
 * segment walk done by `scan`.
 */
package cn.galnevia.app.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.ExifInterface
import android.util.Log

import cn.galnevia.app.R
import cn.galnevia.app.data.ElevSample
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.TripPhotoCodec
import cn.galnevia.app.data.TripPhotoStore

import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 照片卡真机验证用的夹具：合成照片、演示卡数据、卡片导出与 EXIF 核验。
 *
 * 产物写到 files/photocard-out/，日志 tag 为 PHOTOCARD，供 adb logcat 看。
 */
object PhotoCardFixture {

    /**
     * 照片卡演示用的行程卡数据（固定起始时间、海拔剖面与轨迹）。
     */
    fun demoData(): RideCardData {
        // 先上坡后下坡的海拔曲线，叠加小幅起伏
        val z = ZoneId.of("Asia/Shanghai")
        // The time zone is fixed so that the start instant `t0` is the same on every device.
        val d0 = ZonedDateTime.of(2026, 7, 29, 8, 0, 0, 0, z)
        val t0 = d0.toInstant().toEpochMilli()
        val dur = 24 * 3600
        val climb = 1532.0
        val descend = 1264.0
        val startAlt = 268.0
        val n = 40
        // Produces n+1 = 41 samples for u = 0, 0.025 … 1. The cosine term rises from 0 to 1 and
        // back to 0, so the curve goes up and then down. At u = 0.5: (0.5 + 0.5) × 1264 + 268 +
        // sin(7) × 40 ≈ 1532 + 26.3 ≈ 1558 m.
        val pts = (0..n).map { i ->
            val u = i / n.toDouble()
            val alt = (0.5 - kotlin.math.cos(2.0 * u * Math.PI) * 0.5) * descend + startAlt +
                kotlin.math.sin(u * 14.0) * 40.0
            ElevSample(dur * u, alt)
        }
        val profile = ElevationProfile(listOf(pts), dur.toDouble(), climb, 268.0)
        // Builds 61 "x,y" points joined by ";". At u = 1 the point is 120.16, 30 + 0.05·sin(5.5) +
        // 0.03 ≈ 29.995.
        val trackStr = (0..60).joinToString(";") { i ->
            val u = i / 60.0
            val x = 120.0 + u * 0.16
            val y = 30.0 + 0.05 * kotlin.math.sin(u * 5.5) + 0.03 * u
            "$x,$y"
        }
        // `atMs` is the start time plus 8,040,000 ms, which is the same 8040 s as `durationS`.
        return RideCardData(
            kind = RideCardKind.SAVED,
            title = "夹具 · 照片卡",
            atMs = t0 + 8_040_000L,
            distanceM = dur,
            durationS = 8040,
            avgSpeedKmh = 38,
            ascentM = 1240,
            maxSpeedKmh = 86,
            shapePolyline = RideCardShape(trackStr, 1, true),
            elevation = profile,
            startMs = t0,
            motion = RideMotion(true, 38, 41),
        )
    }

    /** hold 住该 trip；若还没有照片，种 2 张合成照片（横、竖）。 */
    fun seedFor(id: String) {
        // The trip is held whether or not photos are added. The `!!` throws if `normalize` rejects
        // the generated JPEG.
        TripPhotoStore.hold(id)
        // Seeds 5 and 6 give these two photos different sky hues from the other fixtures. Their
        // stamps are 1_700_000_300_000 and …001.
        if (TripPhotoStore.count(id) == 0) listOf(1600 to 1200, 1200 to 1600).forEachIndexed { i, (w, h) ->
            TripPhotoStore.add(id, TripPhotoCodec.normalize(jpegOf(synth(w, h, i + 5)))!!, 1_700_000_300_000 + i)
        }
    }

    /** hold 住各夹具 trip 并种好照片（幂等——已有照片的 trip 不再加）。
     *  返回演示 trip 的照片邮票（入库顺序）。 */
    fun seed(ctx: Context): List<Long> {
        // Holds five of the fixed ids; `CAM_TRIP` is not among them.
        listOf(TRIP, EMPTY_TRIP, S3_TRIP, ARRIVAL_TRIP, FULL_TRIP).forEach { TripPhotoStore.hold(it) }
        // When the trip holds fewer than 9 photos, nine copies of one 600×400 JPEG are added, with
        // stamps 1_700_000_200_000 to …008.
        if (TripPhotoStore.count(FULL_TRIP) < 9) {
            // 满额库：9 张同一张图，邮票逐一递增
            val jpeg9 = TripPhotoCodec.normalize(jpegOf(synth(600, 400, 9)))!!
            (0 until 9).forEach { i ->
                TripPhotoStore.add(FULL_TRIP, jpeg9, 1_700_000_200_000 + i)
            }
        }
        // 清空零照片夹具；另两个 trip 没有照片时各种 2 张
        TripPhotoStore.deleteTrip(EMPTY_TRIP)
        // Seeds 3 and 4 give these trips a landscape photo and a portrait photo each, stamped
        // 1_700_000_100_000 and …001.
        listOf(S3_TRIP, ARRIVAL_TRIP).forEach { tid ->
            if (TripPhotoStore.count(tid) == 0) {
                listOf(1600 to 1200, 1200 to 1600).forEachIndexed { i, (w, h) ->
                    TripPhotoStore.add(tid, TripPhotoCodec.normalize(jpegOf(synth(w, h, i + 3)))!!, 1_700_000_100_000 + i)
                }
            }
        }
        // When three or more photos are already present, every stored stamp is returned in list
        // order, not just three.
        val existing = TripPhotoStore.list(TRIP)
        if (existing.size >= 3) return existing.map { it.stamp }
        TripPhotoStore.deleteTrip(TRIP)   // 不足 3 张 → 重种 3 张合成图
        // Seeds 0, 1 and 2 give landscape, portrait and square images, in the order that
        // `exportAll` reads `stamps[0..2]`. The `!!` after `add` throws if the store returns null.
        return listOf(1600 to 1200, 1200 to 1600, 1200 to 1200).mapIndexed { i, (w, h) ->
            val jpeg = jpegOf(synth(w, h, i))
            TripPhotoStore.add(TRIP, TripPhotoCodec.normalize(jpeg)!!, 1_700_000_000_000 + i)!!.stamp
        }
    }

    /**
     * 导出演示 trip 中 3 张照片各自的卡片 + 相机 EXIF 归一化核验 + 8000×6000 大图归一化测试 → files/photocard-out/。
     * @param stamps 依次用于 横/竖/方 的照片邮票，通常来自 [seed] 返回值。
     * @return 最后一条日志的 [Log.i] 返回值。
     */
    suspend fun exportAll(ctx: Context, stamps: List<Long>): Int = withContext(Dispatchers.Default) {
        // Clears the previous run's output so the directory holds only this run's files.
        val outDir = File(ctx.filesDir, "photocard-out").apply { deleteRecursively(); mkdirs() }

        val icon = BitmapFactory.decodeResource(ctx.resources, R.drawable.brand_icon)

        val data = PhotoCardData.from(demoData())

        // 每张照片渲染两张卡：只显示爬升 / 显示全部可用数据
        val photos = TripPhotoStore.list(TRIP)
        // `stamps` must hold at least three entries, or `stamps[i]` throws. A stamp with no
        // matching photo, or a file that fails to decode, skips that orientation.
        for ((i, tag) in listOf("landscape", "portrait", "square").withIndex()) {
            val src = photos.firstOrNull { it.stamp == stamps[i] }?.let {
                BitmapFactory.decodeFile(it.file.path)
            } ?: continue
            // Each found photo yields two cards, `card_<tag>_one.jpg` and `card_<tag>_all.jpg`, so
            // at most six files are written.
            for ((sub, sel) in listOf("one" to setOf(PhotoStat.ASCENT),
                                      "all" to PhotoCardSpec.availableStats(data).toSet())) {
                val bmp = PhotoCardRenderer.render(data, sel, src, icon)
                val jpeg = PhotoCardRenderer.encodeJpeg(bmp)
                File(outDir, "card_${tag}_$sub.jpg").writeBytes(jpeg)
                Log.i(TAG, "card $tag/$sub size=${bmp.width}x${bmp.height} jpeg=${jpeg.size}B ${exifReport(jpeg)}")
            }
        }

        // —— 相机 EXIF 核验 ——
        // 制造带 GPS 经纬、厂商标签、Orientation=6 的"相机 JPEG"，归一化前后各打一次 EXIF 报告。
        val srcCam = File(ctx.cacheDir, "fake-camera.jpg").apply { writeBytes(jpegOf(synth(1600, 1200, 7))) }
        // `saveAttributes` rewrites the cached file in place. Orientation 6 is
        // `ORIENTATION_ROTATE_90`.
        ExifInterface(srcCam.path).apply {
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,16/1,2700/100")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,9/1,1800/100")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
            setAttribute(ExifInterface.TAG_MAKE, "FakeMaker")
            setAttribute(ExifInterface.TAG_MODEL, "FakePhone")
            setAttribute(ExifInterface.TAG_DATETIME, "2026:07:29 08:00:00")
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        Log.i(TAG, "camera-in  ${exifReport(srcCam.readBytes())}")
        val out = TripPhotoCodec.normalize(srcCam.readBytes())!!
        // With `inJustDecodeBounds`, only `outWidth` and `outHeight` are filled, and no pixel
        // memory is allocated.
        val od = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(out, 0, out.size, od)
        Log.i(TAG, "camera-out ${od.outWidth}x${od.outHeight}" +
            " (旋转 6 的 1600x1200 应转正为 1200x1600) ${exifReport(out)}")
        // Logs the EXIF state of each stored demo photo, which went through `normalize` when it
        // was seeded.
        TripPhotoStore.list(TRIP).forEach {
            Log.i(TAG, "stored ${it.file.name} ${exifReport(it.file.readBytes())}")
        }

        // —— 8000×6000 大图（Orientation=6）归一化测试 ——
        // 用 RGB_565 造图；记录归一化耗时、输出尺寸与 EXIF，失败只打日志。
        try {
            // RGB_565 uses 2 bytes per pixel, so 8000 × 6000 needs 96,000,000 bytes (about 92 MB)
            // instead of 192 MB with ARGB_8888.
            val big = Bitmap.createBitmap(8000, 6000, Bitmap.Config.RGB_565).apply {
                val c = Canvas(this)
                c.drawRect(0f, 0f, 8000f, 6000f, android.graphics.Paint().apply {
                    shader = android.graphics.LinearGradient(0f, 0f, 8000f, 6000f,
                        android.graphics.Color.rgb(40, 120, 200), android.graphics.Color.rgb(250, 200, 120),
                        android.graphics.Shader.TileMode.CLAMP)
                })
                c.drawCircle(5600f, 1500f, 700f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                    .apply { color = android.graphics.Color.rgb(255, 240, 180) })
            }
            // The bitmap is recycled right after compression, so its pixel memory is freed before
            // `normalize` runs.
            val bigFile = File(ctx.cacheDir, "big.jpg").apply {
                java.io.FileOutputStream(this).use { big.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                big.recycle()
                // 标 Orientation=6（物理 8000×6000，转正后应为竖图）
                ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
            }
            val bigJpeg = bigFile.readBytes()
            // Only the `normalize` call is timed: the nanosecond difference is divided by
            // 1,000,000 to give ms.
            val t0 = System.nanoTime()
            val normalized = TripPhotoCodec.normalize(bigJpeg)
            val ms = (System.nanoTime() - t0) / 1_000_000
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // When `normalize` returns null, `o` stays undecoded and the log prints NULL instead
            // of a size.
            if (normalized != null) BitmapFactory.decodeByteArray(normalized, 0, normalized.size, o)
            Log.i(TAG, "big-in 8000x6000 orient=6 jpeg=${bigJpeg.size / 1024}KB maxHeap=${Runtime.getRuntime().maxMemory() / 1048576}MB; big-out " +
                (if (normalized == null) "NULL(失败)" else "${o.outWidth}x${o.outHeight} ${normalized.size / 1024}KB") +
                " ${ms}ms(旋转 6 的 8000×6000 → 先降采样到 2000×1500,转正后应为 1500x2000) ${if (normalized != null) exifReport(normalized) else ""}")
            bigFile.delete()
        } catch (t: Throwable) {
            Log.e(TAG, "big FAILED $t")
        }
        // These copies are written after the large-image test, so `srcCam` must not be deleted
        // before this point.
        File(outDir, "camera_in.jpg").writeBytes(srcCam.readBytes())
        File(outDir, "camera_out.jpg").writeBytes(out)
        srcCam.delete()
        // Its `Int` result (from `Log.i`) is the value returned by `withContext`, and so by
        // `exportAll`.
        Log.i(TAG, "export done -> ${outDir.path}")
    }

    // EXIF 结果报告：GPS / 厂商标签 / 时间 / Orientation 是否还在，以及 APP1、APP13 段是否存在
    @Throws(java.io.IOException::class)
    private fun exifReport(jpeg: ByteArray): String {
        // When an attribute is absent, `getAttribute` gives null, which the template prints as
        // "null". GPS shows "none" only when both latitude and longitude are absent.
        val e = ExifInterface(java.io.ByteArrayInputStream(jpeg))
        val gps = listOfNotNull(e.getAttribute(ExifInterface.TAG_GPS_LATITUDE), e.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))
        val app1 = scan(jpeg, 0xE1)
        val app13 = scan(jpeg, 0xED)
        return "gps=${if (gps.isEmpty()) "none" else gps.joinToString(",")} make=${e.getAttribute(ExifInterface.TAG_MAKE)} model=${e.getAttribute(ExifInterface.TAG_MODEL)}" +
            " datetime=${e.getAttribute(ExifInterface.TAG_DATETIME)} orient=${e.getAttribute(ExifInterface.TAG_ORIENTATION)}" +
            " APP1=$app1 APP13=$app13"
    }

    // 在 JPEG 头部各段中找指定标记（APP1 = EXIF 段，APP13 = IPTC/Photoshop 段），遇到扫描段即停
    private fun scan(j: ByteArray, marker: Int): Boolean {
        // Starts at offset 2, after the SOI marker. Each pass needs four bytes: 0xFF, the marker,
        // and a big-endian length.
        var i = 2
        while (i + 4 <= j.size && j[i] == 0xFF.toByte()) {
            val m = j[i + 1].toInt() and 0xFF
            if (m == 0xDA) return false                                  // 0xDA 起是压缩流
            if (m == marker) return true
            // The segment length counts its own two bytes, so the next marker is at i + 2 +
            // length. For example, an APP0 at offset 2 with length 16 puts the next marker at 20.
            i += 2 + ((j[i + 2].toInt() and 0xFF) shl 8 or (j[i + 3].toInt() and 0xFF))
        }
        return false
    }

    /**
     * Compresses at quality 92 into memory, without touching any file.
     */
    private fun jpegOf(b: Bitmap): ByteArray =
        java.io.ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()

    /** 合成风景：天空渐变 + 太阳 + 三层山 + 地面与道路 + 尺寸戳。 */
    fun synth(w: Int, h: Int, seed: Int): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Seed 7 gives 399 % 360 = 39, so the top sky hue is 200 + 39 × 0.2 = 207.8.
        val hue = (seed * 57 % 360).toFloat()
        val skyTop = android.graphics.Color.HSVToColor(floatArrayOf((200f + hue * 0.2f) % 360f, 0.55f, 0.95f))
        val skyMid = android.graphics.Color.HSVToColor(floatArrayOf((35f + hue * 0.1f) % 360f, 0.35f, 0.98f))
        val paint = android.graphics.Paint()
        // The gradient covers the top 70% of the height. CLAMP keeps `skyMid` below that.
        paint.shader = android.graphics.LinearGradient(0f, 0f, 0f, h * 0.7f, skyTop, skyMid, android.graphics.Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        // 太阳
        val sunX = w * 0.72f
        c.drawCircle(sunX, h * 0.24f, h * 0.09f,
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(255, 236, 170) })
        // 三层山：左右山脚落在地平线上
        fun mountain(left: Float, right: Float, peakX: Float, peakY: Float, tone: Int) {
            val ground = h * 0.78f
            val p = android.graphics.Path().apply {
                moveTo(left, ground); lineTo(peakX, peakY); lineTo(right, ground); close()
            }
            c.drawPath(p, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = tone })
        }
        // Mountains are drawn back to front: each later, darker one covers part of the earlier
        // ones. All share the 0.78h ground line.
        mountain(-w * 0.1f, w * 0.65f, w * 0.28f, h * 0.3f, android.graphics.Color.rgb(78, 107, 96))
        mountain(w * 0.25f, w * 1.1f, sunX, h * 0.38f, android.graphics.Color.rgb(54, 84, 78))
        mountain(w * 0.05f, w * 0.9f, w * 0.5f, h * 0.5f, android.graphics.Color.rgb(36, 64, 58))
        // 地面 + 道路
        c.drawRect(0f, h * 0.78f, w.toFloat(), h.toFloat(),
            android.graphics.Paint().apply { color = android.graphics.Color.rgb(46, 52, 50) })
        // The trapezoid widens from 0.4w–0.6w at the horizon to 0.14w–0.86w at the bottom edge. At
        // w = 1600 that is 640–960 at the top and 224–1376 at the bottom.
        val road = android.graphics.Path().apply {
            moveTo(w * 0.4f, h * 0.78f); lineTo(w * 0.6f, h * 0.78f)
            lineTo(w * 0.86f, h.toFloat()); lineTo(w * 0.14f, h.toFloat()); close()
        }
        c.drawPath(road, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(88, 94, 92) })
        // 尺寸戳
        c.drawText("${w}x$h", w * 0.04f, h * 0.96f,
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; textSize = h * 0.05f })
        // The caller owns the returned bitmap. This function never recycles it.
        return b
    }

    // 夹具用的固定 trip id
    const val EMPTY_TRIP = "photocard-empty-trip"
    const val S3_TRIP = "demo-saved"
    const val ARRIVAL_TRIP = "photocard-arrival-trip"
    const val FULL_TRIP = "photocard-full-trip"
    const val CAM_TRIP = "photocard-camera-trip"
    const val TRIP = "photocard-demo-trip"
    /**
     * Every log line in this object uses this tag, so one logcat filter shows them all.
     */
    private const val TAG = "PHOTOCARD"
}
