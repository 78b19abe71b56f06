package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/** 本机设备标识:本地随机 UUID,首次取时生成并存入 SharedPreferences;须先 [init]。 */
object DeviceId {
    private const val KEY = "wt_device_id"
    const val PLATFORM = "android"
    @Volatile private var cached: String? = null
    private var prefs: SharedPreferences? = null

    /** 进程启动时调一次,之后 getId 才可用。 */
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("galnevia", Context.MODE_PRIVATE)
    }

    /** Callers read the ID in property form as well. */
    @get:JvmName("idValue")
    val id: String get() = getId()

    /** 本机稳定 ID(首次取时生成并持久化);未 init 返回空串。 */
    @Synchronized
    fun getId(): String {
        cached?.let { return it }
        // Before init nothing is cached, so a call made after init still returns the real ID.
        val p = prefs ?: return ""
        // A stored empty string counts as missing and is replaced. Because apply writes
        // asynchronously, the cache keeps this process on one ID even before the write lands.
        val id = p.getString(KEY, null)?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { p.edit().putString(KEY, it).apply() }
        cached = id
        return id
    }

    /** 应用版本号,形如 `versionName(versionCode)`。 */
    val appVersion: String get() = "0.4.90(137)"

    /** 设备 ID 头值;尚未就绪([getId] 返空)时返 null,调用方应跳过,别发空头。 */
    fun headerOrNull(): String? = getId().takeIf { it.isNotEmpty() }

    /** X-Client 请求头值:`android/<appVersion>`。 */
    val clientHeader: String get() = "android/$appVersion"

    /** 机型:`制造商 型号`,型号已带厂商前缀时不叠,截到 40 字符;首取时算定。 */
    val model: String by lazy {
        val mfr = (Build.MANUFACTURER ?: "").trim()
        val dev = (Build.MODEL ?: "").trim()
        when {
            // For example, Xiaomi with model "Xiaomi 13" gives "Xiaomi 13", and Google with "Pixel
            // 7" gives "Google Pixel 7".
            dev.isEmpty() -> mfr
            // 型号已自带厂商前缀 → 不叠
            mfr.isEmpty() || dev.startsWith(mfr, ignoreCase = true) -> dev
            else -> "$mfr $dev"
        }.take(40)
    }

    /** 经 [headerSafe] 清洗后的机型;清洗后为空则返 null。 */
    fun modelHeaderOrNull(): String? = headerSafe(model)

    /** 连续空格,清洗时折叠为单个空格。 */
    private val SPACES = Regex(" {2,}")

    /** 头值清洗:只留 ASCII 可打印字符(0x20–0x7E)→ 折叠连续空格 → trim → 截 40 → trim;
     *  结果为空则得 null。 */
    internal fun headerSafe(s: String): String? = s
        .filter { it.code in 0x20..0x7E }
        .replace(SPACES, " ")
        .trim()
        .take(40)
        .trim()
        .takeIf { it.isNotEmpty() }
}
