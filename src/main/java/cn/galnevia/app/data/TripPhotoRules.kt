/*
 * Pure rules for trip photos, with no state and no Android calls: callers pass in ids, counts,
 * sizes, file names and times, and get back checks, target dimensions, timestamps or UI text. The
 * store uses these for id validation, the per-trip slot limit, naming files by timestamp and
 * cleaning up, while the image codec would use the sizing helpers.
 */
package cn.galnevia.app.data

/**
 * 行程照片的纯规则(无 Android 依赖,可单测)。
 */
object TripPhotoRules {
    /** 每趟最多 9 张 */
    const val MAX_PER_TRIP = 9
    /** 压缩后长边上限 */
    const val MAX_EDGE_PX = 2400
    /** 抽样解码上限(解码后再压到 MAX_EDGE) */
    const val DECODE_EDGE_PX = MAX_EDGE_PX * 4 / 3
    /** 本地 jpeg 质量 */
    const val JPEG_QUALITY = 85
    /** 相机临时图最多留多久,超过即在启动清理时删除 */
    const val CAMERA_TEMP_MAX_AGE_MS = 10L * 60L * 1000L
    /** 顾客可见提示:已满 9 张 */
    const val FULL_NOTICE = "最多 9 张,可在结束页删除后再拍"

    /** 合法 trip id:字母、数字、下划线、连字符,1–64 位 */
    private val ID_RE = Regex("^[A-Za-z0-9_-]{1,64}$")

    /**
     * Null fails, and so does the empty string because of the 1–64 bound; dots and slashes are
     * rejected, so a valid id is always a single directory name.
     */
    fun isValidTripId(id: String?): Boolean = id != null && id.matches(ID_RE)

    /** 还能不能再拍一张 */
    fun canAddMore(count: Int): Boolean = count < MAX_PER_TRIP

    /** 槽位是否满(给 UI 报「最多 9 张」用) */
    fun isFull(count: Int): Boolean = !canAddMore(count)

    /** 文件名(毫秒时间戳.jpg)→ 时间戳;不是 .jpg 或不是数字时为 null */
    fun stampOf(fileName: String): Long? =
        if (fileName.endsWith(".jpg")) fileName.removeSuffix(".jpg").toLongOrNull() else null

    /**
     * 计算压缩后要画成多大:长边封顶 maxEdge,等比缩小不放大,每边至少 1。
     */
    fun fitLongEdge(w: Int, h: Int, maxEdge: Int = MAX_EDGE_PX): Pair<Int, Int> {
        // Images whose long edge is already within maxEdge come back unchanged, so nothing is ever
        // enlarged.
        val edge = maxOf(w, h)
        if (edge <= maxEdge) return w to h
        // Example: 4000×3000 with maxEdge 2400 gives scale 0.6, so the result is 2400×1800.
        val scale = maxEdge.toDouble() / edge.toDouble()
        // The floor of 1 keeps extreme strips drawable: 10000×1 scales to 2400×0.24, which rounds
        // to 0 and is lifted to 1.
        return maxOf(1, Math.round(w * scale).toInt()) to maxOf(1, Math.round(h * scale).toInt())
    }

    /**
     * EXIF 方向 5–8(含 90/270 旋转)时交换宽高,得到扶正后的显示尺寸。
     */
    fun orientedSize(w: Int, h: Int, orientation: Int): Pair<Int, Int> =
        if (orientation in 5..8) h to w else w to h

    /**
     * 抽样解码步长:2 的幂,使长边 / 步长 ≤ maxDecodeEdge
     * (BitmapFactory inSampleSize 语义)
     */
    fun sampleSize(w: Int, h: Int, maxDecodeEdge: Int = DECODE_EDGE_PX): Int {
        // DECODE_EDGE_PX is 3200. Example: for 8000×6000 the loop tests 8000/1 and 8000/2=4000
        // (both over 3200) and stops at 8000/4=2000, so the result is 4.
        var step = 1
        val edge = maxOf(w, h)
        while (edge / step > maxDecodeEdge) step *= 2
        return step
    }

    /** 相机临时文件是否过期 */
    fun isStaleCameraTemp(ageMs: Long): Boolean = ageMs > CAMERA_TEMP_MAX_AGE_MS

    /** 磁盘去重:时间戳已被占用时逐一 +1 */
    fun uniqueStamp(nowMs: Long, taken: Set<Long>): Long {
        // Example: nowMs 1000 with {1000, 1001} taken gives 1002; the set is finite, so the loop
        // ends.
        var s = nowMs
        while (s in taken) s++
        return s
    }

    /** 孤儿判定:磁盘有但留存里没有的 id */
    fun orphans(onDisk: Collection<String>, keeping: Collection<String>): List<String> {
        // The set gives fast membership tests; onDisk order and any duplicates in it pass through
        // unchanged.
        val keep = keeping.toSet()
        return onDisk.filter { it !in keep }
    }

    /** 拍照按钮文字 */
    fun shootLabel(count: Int): String = when {
        // Negative counts also get the plain label.
        count <= 0 -> "拍照"
        // Reached for any count of 9 or more.
        isFull(count) -> "最多 ${MAX_PER_TRIP} 张"
        else -> "拍照 · ${count}/${MAX_PER_TRIP}"
    }

    fun addedToast(count: Int): String = "已存到这一趟(${count}/${MAX_PER_TRIP})"

    fun leaveWarning(unsaved: Int): String =
        "这一趟的 ${unsaved} 张照片还没存到相册,离开后会删除"
}
