/*
 * Holds the vehicle brand catalog as Compose state and keeps it current. init chooses between the
 * cached copy in filesDir and the JSON bundled in the APK. refresh fetches a newer copy using an
 * ETag and a 24-hour throttle, then downloads missing logo SVGs. Every accepted catalog goes
 * through apply, which swaps brands, version and the pinyin-enriched search index together;
 * search, brand matching and the save-time normalizers read that state. init must run first,
 * because without appContext and prefs, fetching and logo lookup return early.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.icu.text.Transliterator
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.ui.common.invalidateLogoCache
import cn.galnevia.app.ui.common.isRenderableLogoSvg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File

object VehicleCatalog {
    private const val ASSET_FILE = "vehicle_catalog.json"
    /**
     * Same name as the asset, but resolved against filesDir, so it never overwrites the bundled
     * file.
     */
    private const val CACHE_FILE = "vehicle_catalog.json"
    private const val LOGO_DIR = "vehicle-logos"

    private const val KEY_ETAG = "vehicle_catalog_etag"
    private const val KEY_FETCHED = "vehicle_catalog_fetched_at"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val TTL_MS = 24 * 60 * 60 * 1000L

    const val OTHER_CATEGORY = "其他"

    private val json = Json { ignoreUnknownKeys = true }

    internal var appContext: Context? = null
    internal var prefs: SharedPreferences? = null

    var brands: List<CatalogBrand> by mutableStateOf(emptyList())
        private set
    var version: String by mutableStateOf("")
        private set

    /** logo 缓存就绪后 +1，触发 UI 重组。 */
    var logoGeneration: Int by mutableStateOf(0)
        internal set

    /**
     * Replaced wholesale by apply; until then, searches run against an empty index.
     */
    private var searchIndex: VehicleSearch.Index = VehicleSearch.Index(emptyList())

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
        // A missing or unreadable cache yields null here rather than throwing.
        val fromDisk = runCatching {
            val f = File(context.applicationContext.filesDir, CACHE_FILE)
            if (f.exists()) f.readText() else null
        }.getOrNull()
        val fromApk = runCatching { context.applicationContext.assets.open(ASSET_FILE).bufferedReader().use { it.readText() } }.getOrNull()
        val diskData = fromDisk?.let { decode(it) }
        val apkData = fromApk?.let { decode(it) }
        // Versions compare as Strings, so the order is lexicographic. A cache that fails to decode
        // falls back to the APK copy, and if both are null nothing is applied and brands stay
        // empty.
        val chosen = when {
            // APK 内置版本更新时，改用内置数据并清掉 ETag 与拉取时间
            diskData != null && apkData != null && diskData.version < apkData.version -> {
                prefs?.edit()
                    ?.remove(KEY_ETAG)
                    ?.remove(KEY_FETCHED)
                    ?.apply()
                apkData
            }
            diskData != null -> diskData
            else -> apkData
        }
        chosen?.let { apply(it) }
    }

    suspend fun refresh(force: Boolean = false) {
        fetchCatalog(force)
        prefetchLogos()
    }

    private suspend fun fetchCatalog(force: Boolean) {
        withContext(Dispatchers.IO) {
            // Returns silently when init has not run.
            val ctx = appContext ?: return@withContext
            val p = prefs ?: return@withContext
            val now = System.currentTimeMillis()
            // Without force, a fetch 23 hours after the last recorded one is skipped; at 25 hours
            // it proceeds.
            if (!force && now - p.getLong(KEY_FETCHED, 0L) < TTL_MS) return@withContext
            // A network exception leaves the fetch time untouched, so the next refresh retries
            // instead of waiting out the TTL.
            val resp = runCatching { Api.service.vehicleCatalog(p.getString(KEY_ETAG, null)) }.getOrNull() ?: return@withContext
            // 304 means the server copy is unchanged; only the fetch time is renewed, which
            // restarts the 24-hour window.
            if (resp.code() == 304) {
                resp.errorBody()?.close()
                p.edit().putLong(KEY_FETCHED, now).apply()
                return@withContext
            }
            if (!resp.isSuccessful) {
                resp.errorBody()?.close(); return@withContext
            }
            val text = resp.body()?.use { it.string() } ?: return@withContext
            val parsed = decode(text) ?: return@withContext
            // An empty or undecodable body keeps the current data and records neither ETag nor
            // fetch time.
            if (parsed.brands.isEmpty()) return@withContext
            // 版本回退防护：不降级到比当前已加载更旧的版本
            if (parsed.version < version) {
                p.edit().putString(KEY_ETAG, resp.headers()["ETag"])
                    .putLong(KEY_FETCHED, now).apply()
                return@withContext
            }
            // A failed cache write is ignored; the new data is still applied in memory.
            runCatching { File(ctx.filesDir, CACHE_FILE).writeText(text) }
            p.edit().putString(KEY_ETAG, resp.headers()["ETag"]).putLong(KEY_FETCHED, now).apply()
            apply(parsed)
        }
    }

    /** logo 缓存文件路径：<filesDir>/vehicle-logos/<key>.svg。 */
    fun logoFile(key: String): java.io.File? {
        // Null before init.
        val ctx = appContext ?: return null
        return java.io.File(java.io.File(ctx.filesDir, LOGO_DIR), "$key.svg")
    }

    /** 拉取登记了 logo 但内置与本地均未缓存的品牌（每次最多 40 个）。 */
    private suspend fun prefetchLogos() {
        withContext(Dispatchers.IO) {
            val ctx = appContext ?: return@withContext
            val bundled = runCatching {
                ctx.assets.list(LOGO_DIR)?.toSet()
            }.getOrDefault(null) ?: emptySet()
            // Capped at 40 per call; brands left over are picked up by later refreshes, since
            // written files drop out of this filter.
            val pending = brands.filter { brand ->
                brand.logo &&
                    !bundled.contains("${brand.key}.svg") &&
                    logoFile(brand.key)?.exists() != true
            }.take(40)
            if (pending.isEmpty()) return@withContext
            var cached = false
            for (brand in pending) {
                // Any request failure, error status or missing body skips just that brand.
                val svg = runCatching {
                    val resp = Api.service.vehicleLogo(brand.key)
                    if (!resp.isSuccessful) { resp.errorBody()?.close(); null } else resp.body()?.use { it.string() }
                }.getOrNull() ?: continue
                // The limit counts characters: 256 × 1024 = 262,144.
                if (svg.length > 256 * 1024 || !isRenderableLogoSvg(svg)) continue
                val f = logoFile(brand.key) ?: continue
                // mkdirs creates vehicle-logos on the first write.
                runCatching { f.parentFile?.mkdirs(); f.writeText(svg) }
                    .onSuccess { cached = true }
            }
            // Only when at least one file was written is the logo cache cleared and the generation
            // bumped on Main, which prompts recomposition.
            if (cached) {
                invalidateLogoCache()
                withContext(Dispatchers.Main) { logoGeneration++ }
            }
        }
    }

    @Suppress("OPT_IN_USAGE")
    internal fun decode(text: String): VehicleCatalogData? =
        runCatching { json.decodeFromString(VehicleCatalogData.serializer(), text) }.getOrNull()

    /**
     * Used by both init and fetchCatalog, so both paths rebuild the index the same way.
     */
    internal fun apply(d: VehicleCatalogData) {
        brands = d.brands
        version = d.version
        // 加载时一次性预算拼音（仅 Android 10+ 经 ICU 计算）
        searchIndex = VehicleSearch.Index(d.brands) { b ->
            pinyinOf(b.name)
        }
    }

    fun search(query: String): VehicleSearch.Result =
        VehicleSearch.search(searchIndex, query)

    fun searchInBrand(brand: CatalogBrand, query: String): List<ModelHit> =
        VehicleSearch.searchInBrand(searchIndex, brand, query)

    // ── 拼音（ICU Han-Latin 转写，得全拼与首字母）──
    private var translit: Any? = null
    /**
     * Ensures getInstance is attempted only once; a failure stays null, and all later calls return
     * empty pairs.
     */
    private var translitTried = false

    private fun pinyinOf(s: String): Pair<String, String> {
        // Below Android 10, every brand gets empty pinyin keys.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "" to ""
        return pinyinIcu(s)
    }

    @android.annotation.SuppressLint("NewApi")
    private fun pinyinIcu(s: String): Pair<String, String> {
        if (!translitTried) {
            translitTried = true
            translit = runCatching {
                Transliterator.getInstance("Han-Latin; NFD; [:Nonspacing Mark:] Remove; Lower")
            }.getOrNull()
        }
        val t = translit as? Transliterator ?: return "" to ""
        val latin = runCatching { t.transliterate(s) }.getOrNull() ?: return "" to ""
        // Splits on separators and keeps only letters. For example, "Ab-Cd" becomes "ab-cd" after
        // Lower, giving the words ab and cd and the result ("abcd", "ac").
        val words = latin.split(' ', '-', '\'', '·')
            .map { w -> w.filter { it.isLetter() } }
            .filter { it.isNotEmpty() }
        return words.joinToString("") to words.mapNotNull { it.firstOrNull() }.joinToString("")
    }

    /**
     * Recomputed from brands on every access.
     */
    val domestic: List<CatalogBrand> get() = brands.filter { it.isDomestic }
    val imported: List<CatalogBrand> get() = brands.filter { !it.isDomestic }

    fun getAllCategories(): List<String> {
        val baseCats = MotoCategory.all.filter { it != OTHER_CATEGORY }
        val catalogCats = brands.flatMap { it.categories.map { c -> c.name } }
        // With base [A, 其他, B] and catalog [B, C], the result is [A, B, C, 其他]; OTHER_CATEGORY is
        // appended last.
        return (baseCats + catalogCats).distinct() + OTHER_CATEGORY
    }

    fun brandOf(v: Vehicle): CatalogBrand? {
        // A non-empty brandKey wins; a key with no matching brand falls through to name matching.
        v.brandKey?.takeIf { it.isNotEmpty() }?.let { key ->
            brands.firstOrNull { it.key == key }?.let { return it }
        }
        return matchByName(v.brand)
    }

    fun matchByName(raw: String): CatalogBrand? = VehicleSearch.matchBrand(brands, raw)

    // ── 展示名：目录品牌用 CatalogBrand.name，自由文本用输入 ──

    /** 目录品牌→`CatalogBrand.name`；自由文本→输入原文。 */
    fun brandLabel(v: Vehicle): String =
        brandOf(v)?.name ?: v.brand.trim()

    /** 首页/StateRow 等拼接用：品牌名 + 车型（两者都空则空串）。 */
    fun displayName(v: Vehicle): String =
        listOf(brandLabel(v), v.model.trim()).filter { it.isNotEmpty() }.joinToString(" ")

    // ── 保存边界校验 ──
    fun upgraded(v: Vehicle): Vehicle {
        if (!v.brandKey.isNullOrEmpty()) return v          // 检索选中：已是规范值，用户手选信任
        // 按名称匹配到目录品牌时写入规范 name 与 brandKey；未命中不动原值
        val b = matchByName(v.brand) ?: return v
        return v.copy(brand = b.name, brandKey = b.key)
    }

    // 手动登记：始终按目录规范化品牌名与车型，类目为空时沿用匹配到的类目。
    fun upgradedManual(v: Vehicle): Vehicle {
        // Unlike upgraded, this ignores any existing brandKey and always re-matches by name.
        val b = matchByName(v.brand) ?: return v
        val m = VehicleSearch.matchModel(b, v.model)
        return v.copy(
            brand = b.name,
            model = m?.first ?: v.model,
            category = v.category.ifBlank { m?.second ?: "" },
            brandKey = b.key,
        )
    }
}
