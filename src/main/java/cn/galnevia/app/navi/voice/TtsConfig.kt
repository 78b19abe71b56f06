/*
 * Keeps the online TTS voice scheme as an in-memory snapshot, saves it and the user's chosen voice
 * in SharedPreferences, and decides which voice navigation speaks with. A tts JSON element goes
 * through adopt, then parse, which uses voice and Fields; a clean result replaces snap, is saved,
 * and may clear CloudVoiceCache and start a hot-voice prefetch. init must run first: until prefs
 * is set, chosen reads null, its setter does nothing, and adopt keeps the snapshot only in memory.
 * To pick a voice, wanted applies the membership lock and falls back to the default voice, and
 * effective then applies the scheme-on and login gate.
 */
package cn.galnevia.app.navi.voice

import android.content.Context
import android.content.SharedPreferences
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 在线语音方案快照 + 选中音色持久化 + 「现在该用谁」的解析入口。
 *
 * parse 手动逐字段读取:某存在字段类型错 ⇒ 整串返回 null,调用方保留上次快照。
 *
 * chosen(用户选的):null = 跟默认(defaultVoice);"system" = 系统 TTS;否则 = 音色 id。
 * iosExternal 字段只做类型校验,值丢弃。
 */
object TtsConfig {
    private const val PREFS = ""
    private const val KEY_SNAP = "wt.tts.snapshot"
    private const val KEY_CHOSEN = ""

    /** chosen 取此值 ⇒ 系统 TTS。 */
    const val SYSTEM_VOICE = "system"

    /** 一个音色。可序列化,随快照存盘。 */
    @Serializable
    data class Voice(
        @SerialName("") val id: String,
        val label: String,
        val sex: String = "",
        val member: Boolean = false,
    )

    /** 方案快照。空 voices ⇒ 无在线音色,用系统 TTS。 */
    @Serializable
    data class Snapshot(
        @SerialName("") val on: Boolean = false,
        val share: Boolean = true,
        val ver: Int = 1,
        val timeoutMs: Int = 1800,
        val defaultVoice: String = "",
        val voices: List<Voice> = emptyList(),
        val aiLabel: String = "",
        val hotN: Int = 0,
    )

    /**
     * The snapshot is only ever replaced as a whole, by init, adopt or debugSet, so a reader sees
     * one complete snapshot per read.
     */
    @Volatile var snap: Snapshot = Snapshot(); private set
    /** 只给单测注值 */
    internal fun debugSet(s: Snapshot) { snap = s }
    @Volatile private var prefs: SharedPreferences? = null

    /** 幂等;从磁盘恢复上次存下的快照。 */
    fun init(ctx: Context) {
        // prefs is assigned last, after the saved snapshot is restored, so a non-null prefs means
        // the restore already happened.
        if (prefs != null) return
        CloudVoiceCache.init(ctx)
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // runCatching swallows a saved string that won't decode, and the default Snapshot stays in
        // place.
        p.getString(KEY_SNAP, null)?.let { runCatching { json.decodeFromString(Snapshot.serializer(), it) }.getOrNull()?.let { s -> snap = s } }
        prefs = p
    }

    /** 采纳新的 tts 字段。解析不出快照 = 保留上次快照(不动 snap、不存盘、不清缓存)。 */
    fun adopt(tts: JsonElement?) {
        val fresh = parse(tts) ?: return
        // The version is compared against the old snap before it is replaced. For example, an old
        // ver of 1 and a new ver of 2 clear the whole cache.
        val verChanged = fresh.ver != snap.ver
        snap = fresh
        prefs?.edit()?.putString(KEY_SNAP, json.encodeToString(Snapshot.serializer(), fresh))?.apply()
        // 方案版本变了 或 关了 share ⇒ 本地磁盘缓存整桶清掉
        if (verChanged || !fresh.share) CloudVoiceCache.clearAll()
        CloudVoiceCache.prefetchHotIfFreeWifi()   // 蹭免费 Wi-Fi 预取热点音色
    }

    /** 解析 tts JSON(纯函数,便于单测;不碰 android)。
     *  某存在字段类型错 ⇒ null(调用方保留上次快照)。缺失字段保默认。
     *  voices 缺/非数组 ⇒ 空音色列表。 */
    fun parse(tts: JsonElement?): Snapshot? {
        val o = tts as? JsonObject ?: return null
        val f = Fields(o)
        val on = f.bool("")
        val share = f.bool("share")
        val ver = f.long("")
        val timeoutMs = f.long("timeoutMs")
        val def = f.str("defaultVoice")
        val aiLabel = f.str("aiLabel")
        val hotN = f.long("hotN")
        f.bool("iosExternal")            // 只校验类型,值丢弃
        // 音色数组逐项跳坏:元素非对象/字段类型错/id 空 = 跳过,不毒整串
        val arr = o["voices"]
        // A voices value that is an object or a primitive gives an empty list without setting bad,
        // unlike a mistyped scalar.
        val vlist = if (arr != null && arr !is JsonNull && arr is JsonArray)
            arr.mapNotNull { voice(it) } else emptyList()
        // Each voice element uses its own Fields, so a malformed voice is skipped and never
        // reaches this flag.
        if (f.bad) return null           // 任一字段类型错 ⇒ 整串 null(标量必须干净)
        var d = def?.trim() ?: ""
        // The default must name a listed voice. With defaultVoice "x" and ids [a, b], d becomes
        // "a". With no voices, d becomes "".
        if (vlist.none { it.id == d }) d = vlist.firstOrNull()?.id ?: ""
        // Values are clamped, not rejected. A ver of 0 becomes 1, a timeoutMs of 50 becomes 300
        // and 20000 becomes 10000, and a hotN of -5 becomes 0.
        return Snapshot(
            on = on ?: false,
            share = share ?: true,
            ver = (ver ?: 1L).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
            timeoutMs = (timeoutMs ?: 1800L).coerceIn(300L, 10_000L).toInt(),
            defaultVoice = d, voices = vlist, aiLabel = aiLabel?.trim() ?: "",
            hotN = (hotN ?: 0L).coerceIn(0L, 2000L).toInt(),
        )
    }

    private fun voice(e: JsonElement): Voice? {
        val o = e as? JsonObject ?: return null
        val f = Fields(o)
        val id = f.str("")?.trim()
        val label = f.str("label")?.trim()
        val sex = f.str("")
        val member = f.bool("member")
        if (f.bad) return null
        // An id equal to SYSTEM_VOICE is dropped so that no voice collides with the system choice
        // stored in chosen.
        if (id.isNullOrEmpty() || id == SYSTEM_VOICE) return null
        // A missing or blank label falls back to the id.
        return Voice(id = id, label = if (label.isNullOrEmpty()) id else label, sex = sex ?: "", member = member ?: false)
    }

    /** 字段读取器:某存在字段类型错 ⇒ 记 bad(sticky)并返回 null;字段缺失/null ⇒ 返回 null。 */
    private class Fields(private val o: JsonObject) {
        var bad = false                  // 类型错 ⇒ 调用方整串丢弃(标量必须干净)
        private fun prim(k: String): JsonPrimitive? {
            val e = o[k] ?: return null
            if (e is JsonNull) return null
            if (e is JsonPrimitive) return e
            // The value is an object or an array.
            bad = true; return null      // {} / [] ⇒ 没法静默强转,按类型错处理
        }
        // 字段在却错类型(bool/long 收到字符串或非布尔/非整数)只记 bad,返 null 不崩。
        fun bool(k: String): Boolean? { val p = prim(k) ?: return null; val v = if (p.isString) null else p.booleanOrNull; if (v == null) bad = true; return v }
        /**
         * "5" given as a string is rejected, and 1.5 fails longOrNull. Both set bad.
         */
        fun long(k: String): Long? { val p = prim(k) ?: return null; val v = if (p.isString) null else p.longOrNull; if (v == null) bad = true; return v }
        fun str(k: String): String? { val p = prim(k) ?: return null; if (p.isString) return p.content; bad = true; return null }
    }

    /**
     * Extra keys in a saved snapshot string are ignored when init decodes it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ── 用户选择(持久)→ 解析后的「想用谁」 ─────────────────────────

    /** 用户最后一次主动选择。null = 未选 = 跟默认;"system";或音色 id。 */
    var chosen: String?
        get() = prefs?.getString(KEY_CHOSEN, null)
        set(v) {
            // Before init this returns early, so the choice is lost and no prefetch starts.
            val e = prefs?.edit() ?: return
            if (v == null) e.remove(KEY_CHOSEN) else e.putString(KEY_CHOSEN, v)
            e.apply()
            CloudVoiceCache.prefetchHotIfFreeWifi()   // 换了音色就备新音色,蹭 Wi-Fi
        }

    /** 按当前快照、选择与权益解析出的「想用谁」。 */
    val wantedVoice: Voice? get() = wanted(snap, chosen, memberVoicesOpenNow)

    /** 会员音色权益在不在:已登录 且 (已开通会员 或 永久解锁全部语音)。 */
    val memberVoicesOpenNow: Boolean
        get() = memberVoicesOpen(ProfileStore.isLoggedIn(),
            MembershipStore.isPaid, MembershipStore.membership.voicesUnlockedForever)

    /** 「想用谁」(纯函数,可注权益便于单测):
     *  选系统 ⇒ null;选中的音色存在且未锁 ⇒ 它;否则 ⇒ 默认音色([Snapshot.defaultVoice],找不到为 null)。 */
    internal fun wanted(s: Snapshot, chosen: String?, open: Boolean): Voice? {
        // A null chosen is not the system choice. If the chosen id is missing from the snapshot,
        // or it names a member voice while open is false, the code falls through to the default
        // voice.
        if ((chosen ?: "") == SYSTEM_VOICE) return null
        val picked = s.voices.find { it.id == chosen }
        if (picked != null && !locked(picked, open)) return picked
        // The default voice is returned without checking the lock, so it can be a member voice.
        return s.voices.find { it.id == s.defaultVoice }
    }

    /** 闸门(纯函数):方案开着且已登录才用 wanted;否则 null(系统 TTS)。 */
    internal fun effective(s: Snapshot, wanted: Voice?, loggedIn: Boolean): Voice? =
        wanted.takeIf { s.on && loggedIn }

    /** 闸门解析后的实际音色:effective(snap, wantedVoice, ProfileStore.isLoggedIn())。 */
    val effectiveVoice: Voice? get() = effective(snap, wantedVoice, ProfileStore.isLoggedIn())

    /** 纯函数:当前播报模式文案(可注选择,便于单测)。选系统或无音色 ⇒ 固定文案;否则音色 label。 */
    internal fun label(chosen: String?, wanted: Voice?): String = when {
        (chosen ?: "") == SYSTEM_VOICE -> ""
        // This also covers a null chosen, where wanted is the default voice.
        wanted != null -> wanted.label
        else -> ""
    }

    /** 当前播报模式简述。 */
    val currentLabel: String get() = label(chosen, wantedVoice)

    /** 设置页页脚灰字(纯函数):无音色 ⇒ 不可用提示;否则 aiLabel(trim 后非空时)作前缀 + 兜底句。 */
    internal fun settingsFooter(s: Snapshot): String =
        if (s.voices.isEmpty()) "在线语音暂时不可用,导航用系统语音播报。"
        else s.aiLabel.trim().let {
            // The aiLabel is trimmed before use. " AI " gives "AI。没信号时自动改用系统语音。", and a blank
            // aiLabel gives the bare sentence.
            if (it.isEmpty()) "没信号时自动改用系统语音。"
            else "$it。没信号时自动改用系统语音。"
        }

    /** 权益布尔(loggedIn && (isPaid || unlockedForever)),可注便于单测。VIP 只笼罩已登录用户。 */
    internal fun memberVoicesOpen(loggedIn: Boolean, isPaid: Boolean, unlockedForever: Boolean): Boolean =
        loggedIn && (isPaid || unlockedForever)

    /** 会员音色(member=true)在无权益时锁住。 */
    fun locked(v: Voice, open: Boolean): Boolean = v.member && !open
}
