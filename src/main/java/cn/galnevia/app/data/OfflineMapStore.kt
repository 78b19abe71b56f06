/*
 * Wraps the map SDK's offline downloader in a singleton whose state Compose screens observe.
 * activate must run first: it initialises the engine, builds the two-level region tree and sets
 * ready. If that never succeeds, engine stays null, so start, pause and update return failure text
 * and remove returns false. Each of those calls, and every listener callback, rebuilds packs from
 * the engine's update info, posting the write to the main thread when needed. The inFlight,
 * finished, usedBytes and atCapacity views are recomputed from packs on every read.
 */
package cn.galnevia.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.baidu.mapapi.map.offline.MKOfflineMap
import com.baidu.mapapi.map.offline.MKOfflineMapListener

/**
 * 离线地图下载封装(百度 MKOfflineMap)。
 */
object OfflineMapStore {

    /** 最多保留的离线城市数。 */
    const val MAX_CITIES = 30

    /** 失败文案。 */
    private const val START_FAIL_HINT = "可能是当前没有网络,或该城市暂不支持离线包。请连上网络后重试。"

    /**
     * Null until activate's init succeeds; every operation reaches it through a safe call, so a
     * null engine counts as failure.
     */
    private var engine: MKOfflineMap? = null
    /**
     * Application context kept only so diskShortfall can measure storage without holding an
     * activity.
     */
    private var appContext: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /** 区域树(城市 + 区县),引擎就绪后填充。 */
    val provinces = mutableStateListOf<OfflineRegion>()
    /** cityID → 包。Compose 可观察 Map;在主线程写入。 */
    var packs by mutableStateOf<Map<Int, OfflinePack>>(emptyMap())
        private set
    var ready by mutableStateOf(false)
        private set

    /**
     * Callback type and state are ignored; any event triggers a full reload, and reloadPacks copes
     * with either thread.
     */
    private val listener = MKOfflineMapListener { type, state ->
        // 任何回调都重新加载包列表
        reloadPacks()
    }

    /** 初始化引擎并加载城市列表与包状态。 */
    fun activate(context: Context) {
        appContext = context.applicationContext
        // A repeat call only refreshes packs; provinces is not rebuilt and init is not run again.
        if (engine != null) { reloadPacks(); return }
        val e = MKOfflineMap()
        // On init failure ready stays false and engine stays null.
        if (!e.init(listener)) return // 初始化失败则不启用
        engine = e
        provinces.clear()
        provinces.addAll(group(e.offlineCityList.orEmpty()))
        ready = true
        reloadPacks()
    }

    /** 目前为空操作。 */
    fun deactivate() = Unit

    /** null = 可继续;否则返回磁盘不足文案。[needBytes] 为 0 则跳过测量。 */
    private fun diskShortfall(needBytes: Long): String? {
        if (needBytes <= 0) return null
        val ctx = appContext ?: return null
        // Needs 1.6x the pack plus 300MB headroom: for 500_000_000 bytes, need = 800_000_000 +
        // 300_000_000 = 1_100_000_000.
        val need = (needBytes * 1.6).toLong() + 300_000_000L // 缓冲 + 300MB 底线
        // Takes the smallest positive usable space of the internal and external files dirs; if
        // neither gives a positive value, the check is skipped.
        val free = listOfNotNull(ctx.filesDir, ctx.getExternalFilesDir(null))
            .map { it.usableSpace }
            .filter { it > 0 }
            .minOrNull() ?: return null
        // The amount shown is need minus free.
        return if (free >= need) null
        else "本机可用空间不足(还需约 ${OfflineFmt.bytes(need - free)})。清理一些空间后再下载。"
    }

    /** 开始下载。null = 成功;否则返回失败文案。[needBytes] > 0 时先检查磁盘空间。 */
    fun start(cityId: Int, needBytes: Long = 0L): String? {
        // Disk check runs before the engine is touched, so a shortfall message returns without
        // starting a download.
        diskShortfall(needBytes)?.let { return it }
        val ok = engine?.start(cityId) == true
        if (!ok) return "可能是当前没有网络,或该城市暂不支持离线包。请连上网络后重试。"
        reloadPacks()
        return null
    }

    /** null = 成功;否则返回失败文案。 */
    fun pause(cityId: Int): String? {
        val ok = engine?.pause(cityId) == true
        if (!ok) return "暂停失败,请稍后再试"
        reloadPacks()
        return null
    }

    /**
     * Same contract as start but with no disk check: null on success, otherwise the generic
     * failure text.
     */
    fun update(cityId: Int): String? {
        val ok = engine?.update(cityId) == true
        if (!ok) return "可能是当前没有网络,或该城市暂不支持离线包。请连上网络后重试。"
        reloadPacks()
        return null
    }

    /**
     * Reloads packs whether or not removal succeeded, then returns the engine's result.
     */
    fun remove(cityId: Int): Boolean {
        val ok = engine?.remove(cityId) == true
        reloadPacks()
        return ok
    }

    /** 进行中包: 非 FINISHED,按城市名排序。 */
    val inFlight: List<OfflinePack>
        get() = packs.values.filter { it.status != OfflineStatus.FINISHED }
            .sortedBy { it.cityName }

    /** 已下载包: FINISHED,按城市名排序。 */
    val finished: List<OfflinePack>
        get() = packs.values.filter { it.status == OfflineStatus.FINISHED }
            .sortedBy { it.cityName }

    /** 已下载包总大小。 */
    val usedBytes: Long
        get() = packs.values.filter { it.status == OfflineStatus.FINISHED }.sumOf { it.bytes }

    /**
     * Counts every pack, in flight or finished, against MAX_CITIES.
     */
    val atCapacity: Boolean
        get() = packs.size >= MAX_CITIES

    fun packOf(cityId: Int): OfflinePack? = packs[cityId]

    private fun reloadPacks() {
        // A null engine or null list yields an empty map, which clears packs.
        val infos: List<MKOLUpdateElement> = engine?.allUpdateInfo.orEmpty()
        val mapped = infos.associate { u ->
            u.cityID to OfflinePack(
                cityID = u.cityID,
                cityName = u.cityName ?: "城市${u.cityID}",
                ratio = u.ratio,
                status = OfflineStatus.from(u.status),
                bytes = u.size,
                serverBytes = u.serversize,
                hasUpdate = u.update,
            )
        }
        // packs is Compose state written only on the main thread; callers on other threads post
        // the write through the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) packs = mapped
        else main.post { packs = mapped }
    }

    /** 包的总大小;未知时为 0。 */
    fun packTotalBytes(p: OfflinePack): Long {
        // 可更新时 serverBytes 即包大小; 否则先查层级列表, 最后回退到 serverBytes。
        if (p.hasUpdate && p.serverBytes > 0) return p.serverBytes
        // Checks each top-level region's own id, then its children; the first positive size wins,
        // and a zero-size match falls through to later regions.
        val fromLevels = provinces.firstNotNullOfOrNull { g ->
            when {
                g.cityID == p.cityID && g.bytes > 0 -> g.bytes
                g.children.any { it.cityID == p.cityID } ->
                    g.children.first { it.cityID == p.cityID }.bytes.takeIf { it > 0 }
                else -> null
            }
        }
        // Fallback order: region size, then a positive serverBytes, else 0.
        return fromLevels ?: p.serverBytes.takeIf { it > 0 } ?: 0L
    }

    /**
     * 一级城市 + 二级(其 [MKOLSearchRecord.childCities])。
     */
    private fun group(records: List<MKOLSearchRecord>): List<OfflineRegion> =
        records.map { rec ->
            OfflineRegion(
                cityID = rec.cityID,
                name = rec.cityName ?: "",
                bytes = rec.dataSize.takeIf { it > 0 } ?: rec.size,
                children = (rec.childCities ?: emptyList())
                    .map {
                        // Children get an empty child list, so the tree is two levels deep; each
                        // size prefers dataSize when positive, else size.
                        OfflineRegion(
                            it.cityID, it.cityName ?: "",
                            it.dataSize.takeIf { d -> d > 0 } ?: it.size,
                            emptyList()
                        )
                    },
            )
        }
}
