/*
 * Persists one pending camera-shot record (trip id, file name, timestamp) through a Store,
 * checking it on write and again on read. Until init or initForTest sets the store, every call is
 * a no-op or returns null. clearIf drops the record only if its file name still matches, so a
 * newer begin survives.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 「正在拍给哪段旅程」的持久化记录。
 *
 * 把「当前拍摄所属旅程」同步落盘：tripId/fileName 一拿到立刻存下，照片确认入库后再 clearIf，
 * 这样相机返回时即使进程已重建，也能从记录中找回照片所属的旅程。
 *
 * SharedPreferences 走 commit()（同步落盘）。读出的内容会再次校验，不合法即视为无记录（fail-closed）。
 */
object PendingCameraShot {

    private var store: Store? = null

    /** 所有读写都在此锁内进行。 */
    private val lock = Any()

    /**
     * Allows 1 to 80 letters, digits, dots, underscores or hyphens; no slash, so a name cannot
     * include a directory.
     */
    private val NAME_RE = Regex("^[A-Za-z0-9._-]{1,80}$")

    /** 存取口抽象——单测注入内存版，只绕过 Android 存储不跳过校验逻辑。 */
    internal interface Store {
        fun read(): Entry?
        fun write(e: Entry?)
    }

    fun init(context: Context) {
        val sp = context.applicationContext.getSharedPreferences("wt_trip_camera", Context.MODE_PRIVATE)
        store = PrefsStore(sp)
    }

    /** 单测专用：注入内存版 Store，绕过 Android SharedPreferences。 */
    internal fun initForTest(s: Store) { store = s }

    /** fileName 只允许安全字符集且不含 ".."；不符拒绝，防恶意/损坏内容拼接任意路径读写。 */
    fun isValidFileName(n: String?): Boolean {
        if (n == null || !NAME_RE.matches(n)) return false
        // Dots pass the regex, so a name such as a..b is refused here.
        return !n.contains("..")
    }

    /** 拿到 tripId + 文件名的瞬间调用。tripId 或 fileName 非法=静默忽略。 */
    fun begin(tripId: String, fileName: String, nowMs: Long = System.currentTimeMillis()) = synchronized(lock) {
        if (TripPhotoRules.isValidTripId(tripId) && isValidFileName(fileName)) store?.write(Entry(tripId, fileName, nowMs))
    }

    /** 当前记录的拍摄意图（内容非法或无记录 = null）。 */
    fun peek(): Entry? = synchronized(lock) {
        // Rechecks stored values, so a corrupted or edited record comes back as null instead.
        store?.read()?.takeIf { TripPhotoRules.isValidTripId(it.tripId) && isValidFileName(it.fileName) }
    }

    /** 照片确认入库后调用——但只删「这张照片自己的」条目，fail-closed 若中间被新一轮 begin 覆盖也不误删。 */
    fun clearIf(fileName: String) = synchronized(lock) {
        if (store?.read()?.fileName == fileName) store?.write(null)
    }

    /** 无条件清除当前记录。 */
    fun clear() = synchronized(lock) { store?.write(null) }

    data class Entry(val tripId: String, val fileName: String, val atMs: Long)

    private class PrefsStore(private val sp: SharedPreferences) : Store {
        override fun read(): Entry? {
            val t = sp.getString(KEY_TRIP, null) ?: return null
            val f = sp.getString(KEY_FILE, null) ?: return null
            // A missing timestamp reads as 0, while trip and file must both exist.
            return Entry(t, f, sp.getLong(KEY_AT, 0L))
        }

        override fun write(e: Entry?) {
            val ed = sp.edit()
            // clear() empties all keys of this preferences file, not only the three written below.
            if (e == null) ed.clear()
            else ed.putString(KEY_TRIP, e.tripId).putString(KEY_FILE, e.fileName).putLong(KEY_AT, e.atMs)
            ed.commit() // 同步落盘
        }
    }

    private const val KEY_TRIP = "trip"
    private const val KEY_FILE = "file"
    private const val KEY_AT = "at"
}
