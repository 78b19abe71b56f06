/*
 * Holds the user's profile, avatar and login session as Compose state, persists them to
 * SharedPreferences, an avatar file and a SecretStore, and reconciles them with the server. init
 * must run first: it sets up the context, preferences, avatar file and secret store that later
 * writes go through, and before then every prefs?/secrets? write is a silent no-op. Avatar state
 * moves from local bytes through upload and bind, `/me` refreshes (applyAvatar, then
 * considerAutoUploadAvatar) and downloads of the cloud copy, with uploadedSig/uploadedAsset
 * recording which local image is already bound. A fixture mode, allowed only in debug builds
 * without a real token, stages a session while skipping many disk writes. logout clears the
 * session and a few stores, while purgeLocalData wipes every account-related store and seeds a new
 * default profile.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.diag.Diag
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.diag.DiagStage
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.ui.navi.FirstRideSession
import cn.galnevia.app.ui.offroad.OffroadImportStore
import cn.galnevia.app.ui.rally.RallyForegroundService
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** 个人资料(昵称 + 头像)与登录态 — 本地持久化,登录后与云端同步 */
object ProfileStore {
    /**
     * SecretStore keys: the token and login phone go through secrets and are never written to the
     * plain preferences file.
     */
    private const val K_TOKEN = "session_token"
    private const val K_PHONE = "login_phone"
    /** 服务端掩好的手机号:仅本地展示用,真号不落本地。 */
    private const val K_PHONE_MASKED = "phone_masked"
    /** 演示态令牌 — 只由 [stageFixture] 设置,[clearFixtureSession] 清掉。 */
    const val FIXTURE_TOKEN = "wt-fixture-session"
    /**
     * Set by init and never cleared; purgeLocalData and logout reach context-bound stores through
     * it, so before init those calls are skipped.
     */
    private var appContext: Context? = null

    /**
     * True once init has run.
     */
    val isReady: Boolean
        get() = appContext != null

    /**
     * The property getter already compiles to isReady(), so the call form needs its own JVM name
     * to avoid a signature clash.
     */
    @JvmName("isReadyNow")
    fun isReady(): Boolean = isReady
    /**
     * Null until init, so every prefs?.edit() chain here does nothing before then.
     */
    internal var prefs: SharedPreferences? = null
    private var secrets: SecretStore? = null
    private var avatarFile: File? = null

    /**
     * ignoreUnknownKeys lets a stored profile carrying fields UserProfile lacks still decode;
     * encodeDefaults writes default-valued fields too, so the stored JSON is complete.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Written only by init's decode, save and stageFixture.
     */
    var profile by mutableStateOf(UserProfile.Default)
        private set

    val nickname: String get() = profile.nickname

    /** 本机存的档案是不是真从盘上读出来的(首次安装也算);解析失败则为 false。 */
    var garageLoaded = false
        private set

    /** 头像字节:内存 state + 本地文件持久化。 */
    var avatarBytes by mutableStateOf<ByteArray?>(null)
        private set

    /** 登录态:令牌进加密存储。null = 未登录。 */
    var sessionToken by mutableStateOf<String?>(null)
        private set

    /**
     * Persisted as "account_id"; null means unknown, and backfillAccountIdIfNeeded or
     * refreshAccountGate fill it from `/me`.
     */
    var accountId by mutableStateOf<String?>(null)
        private set
    /**
     * Persisted as "login_method"; setSession keeps the previous value when no method is passed.
     */
    var loginMethod by mutableStateOf<String?>(null)
        private set // "wechat" | "phone"
    /**
     * Kept only in the SecretStore under K_PHONE, not in prefs.
     */
    var loginPhone by mutableStateOf<String?>(null)
        private set

    /** 账号是否已绑定手机号。null = 未知(未登录或还没拉过 `/me`)。 */
    var hasPhone by mutableStateOf<Boolean?>(null)
        private set

    /** 服务端掩的绑定手机号 — 仅本地展示用。没绑 = null。 */
    var phoneMasked by mutableStateOf<String?>(null)
        private set

    /** 云端当前绑定的头像(null = 云端没有或未知)。 */
    var avatarCloud by mutableStateOf<MeAvatar?>(null)
        private set

    /** 头像云端上传/绑定/套用进行中。 */
    var avatarUploading by mutableStateOf(false)
        private set

    /** 正在把云端头像套用到本地。 */
    var avatarAdopting by mutableStateOf(false)
        private set

    /** 上一次头像云端操作失败原因(展示用);新操作开始时清空。 */
    var avatarFailure by mutableStateOf<ImageUploadFailure?>(null)
        private set

    /** 上次成功绑定的本地头像签名 + asset,用于判断本地头像是否已在云端。 */
    internal var uploadedSig by mutableStateOf<String?>(null)
    /**
     * Asset id that came back with the last successful bind, persisted next to uploadedSig.
     */
    internal var uploadedAsset by mutableStateOf<String?>(null)

    /** 自上次重置以来云端是否回报过头像状态:没回报前不自动补传。 */
    internal var cloudKnown by mutableStateOf(false)

    /** 自动补传被服务端拒收过的那张头像的签名 — 同一张图不再自动补传。 */
    private var autoRejectedSig: String? = null
    /**
     * Read-only view of autoRejectedSig.
     */
    internal val avatarAutoRejectedSig: String? get() = autoRejectedSig

    /** 服务端删头像还没成功:下次 [refreshAvatarCloud] 续删。 */
    private var avatarDeletePending = false

    /**
     * Volatile because it is read on IO coroutines and may be changed from another thread.
     */
    @Volatile
    private var fixtureMode = false

    /**
     * SupervisorJob keeps one failed avatar or account job from cancelling the other jobs in this
     * scope.
     */
    private val ioScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Any non-null token counts, including FIXTURE_TOKEN.
     */
    val isLoggedIn: Boolean get() = sessionToken != null

    /** Callers read the login state in call form as well. */
    @JvmName("isLoggedInNow")
    fun isLoggedIn(): Boolean = isLoggedIn

    /**
     * Generated once and stored under "invite_code"; later reads return the stored code. Before
     * init it returns a constant without storing anything.
     */
    val inviteCode: String
        get() {
            val sp = prefs ?: return "WILDTRK"
            val existing = sp.getString("invite_code", null)
            if (!existing.isNullOrEmpty()) return existing
            // 简单生成:6 位大写字母+数字
            val chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
            // Six draws from 31 symbols give 31^6 = 887,503,681 possible codes.
            val code = (1..6).map { chars[Random.nextInt(chars.length)] }.joinToString("")
            sp.edit().putString("invite_code", code).apply()
            return code
        }

    /**
     * Order matters: stores, preferences and the avatar file first, then profile decoding, then
     * the secret-backed session.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        // Runs before the seeding save below, which calls CloudSync.stampProfile.
        CloudSync.init(app)
        MotoGateStore.init(app)
        val sp = app.getSharedPreferences("galnevia_profile", Context.MODE_PRIVATE)
        prefs = sp
        val file = File(app.filesDir, "avatar.jpg")
        avatarFile = file
        if (file.exists()) {
            // A read failure leaves avatarBytes null, so the app starts without an avatar.
            runCatching { avatarBytes = file.readBytes() }
        }
        // Restores the cloud-binding markers, the pending-delete flag and the WeChat avatar record
        // written by earlier sessions.
        uploadedSig = sp.getString("avatar_uploaded_sig", null)
        uploadedAsset = sp.getString("avatar_uploaded_asset", null)
        avatarDeletePending = sp.getBoolean("avatar_delete_pending", false)
        autoRejectedSig = sp.getString("avatar_auto_rejected", null)
        wechatAvatarRaw = sp.getString("wechat_avatar_url", null)
        wechatAvatarAccount = sp.getString("wechat_avatar_account", null)
        val stored = sp.getString("profile", null)
        if (stored != null) {
            // If decoding throws, the in-memory profile stays UserProfile.Default and garageLoaded
            // becomes false. The stored string stays on disk until the next save overwrites it.
            garageLoaded = runCatching {
                profile = json.decodeFromString(UserProfile.serializer(), stored)
            }.isSuccess
        } else {
            // No stored profile counts as a fresh install: a default profile with a fixed prefix
            // plus randomSuffix() as nickname is saved through save, so it is stamped and
            // persisted.
            garageLoaded = true
            save(UserProfile.Default.copy(nickname = "\u9a91\u58eb_" + randomSuffix(), bio = "", vehicles = emptyList()))
        }
        // secretDiag receives the store's events, which become diagnostics failures.
        val store = SecretStore.open(app, sp, ::secretDiag)
        secrets = store
        val read = store.read(K_TOKEN)
        val lost = read is SecretStore.Read.Lost
        // Any read other than Lost or Unavailable restores the account fields. A result that is
        // not Ok still yields a null token, so the user counts as logged out.
        if (!lost && read !is SecretStore.Read.Unavailable) {
            sessionToken = (read as? SecretStore.Read.Ok)?.value
            accountId = sp.getString("account_id", null)
            loginMethod = sp.getString("login_method", null)
            loginPhone = store.get(K_PHONE)
            // Stored as "1" or "0"; a missing or unrecognised value means unknown.
            hasPhone = when (sp.getString("has_phone", null)) {
                "1" -> true
                "0" -> false
                else -> null
            }
            phoneMasked = store.get(K_PHONE_MASKED)
        } else {
            // 令牌读不出来:本次按未登录处理;确认丢失时连带清掉账号相关记录
            sessionToken = null
            accountId = null
            loginMethod = null
            loginPhone = null
            hasPhone = null
            phoneMasked = null
            // Only a confirmed Lost token deletes the account records on disk; Unavailable just
            // treats this launch as logged out and leaves them stored.
            if (lost) {
                store.remove(K_PHONE, K_PHONE_MASKED)
                sp.edit().remove("account_id").remove("login_method").remove("has_phone").apply()
            }
        }
        // Reports SECRET_STORE as healthy at most once per launch, and only for an Ok read flagged
        // sealed.
        if (read is SecretStore.Read.Ok && read.sealed) {
            Diag.okOncePerLaunch(DiagStage.SECRET_STORE)
        }
    }

    /**
     * Logs the event and maps it to a DiagReason with an exhaustive when, so a new Event value
     * will not compile until it is mapped.
     */
    internal fun secretDiag(e: SecretStore.Event) {
        Log.w("galnevia", "secret_store: ${e.name}")
        val reason = when (e) {
            SecretStore.Event.UNREADABLE -> DiagReason.UNREADABLE
            SecretStore.Event.PLAIN_FALLBACK -> DiagReason.PLAIN_FALLBACK
            SecretStore.Event.READ_FAILED -> DiagReason.UNKNOWN
        }
        Diag.failOncePerLaunch(DiagStage.SECRET_STORE, reason)
    }

    /**
     * 32 symbols (digits 2–9 and lowercase without l and o), four draws: 32^4 = 1,048,576
     * suffixes.
     */
    private fun randomSuffix(): String {
        val chars = "23456789abcdefghijkmnpqrstuvwxyz"
        return (1..4).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * Outside fixture mode, CloudSync.stampProfile receives both the current and the updated
     * profile before the assignment, so it must run first. In fixture mode the change stays in
     * memory only.
     */
    fun save(updated: UserProfile) {
        val next = if (!fixtureMode) CloudSync.stampProfile(profile, updated) else updated
        profile = next
        if (!fixtureMode) {
            prefs?.edit()?.putString("profile", json.encodeToString(UserProfile.serializer(), next))?.apply()
        }
    }

    /** 微信头像 URL:记下来时对应的账号见 [wechatAvatarAccount]。 */
    private var wechatAvatarRaw by mutableStateOf<String?>(null)

    /**
     * Account that was current when wechatAvatarRaw was recorded.
     */
    private var wechatAvatarAccount by mutableStateOf<String?>(null)

    /** 当前账号的微信头像 URL;记录属于别的账号时当没有。 */
    val wechatAvatarUrl: String?
        get() = if (wechatAvatarRaw != null && wechatAvatarAccount != null &&
            wechatAvatarAccount == accountId) wechatAvatarRaw else null

    /** 当前头像字节的签名,按字节引用缓存,头像一换才重算。 */
    private var sigBytes: ByteArray? = null
    private var sigValue: String? = null
    private fun localSig(): String? {
        val bytes = avatarBytes ?: return null
        if (bytes !== sigBytes) {
            sigValue = AvatarCloud.signature(bytes)
            sigBytes = bytes
        }
        return sigValue
    }

    /**
     * The local image counts as bound only when uploadedSig equals the signature of the current
     * bytes; AvatarCloud then combines that with the uploaded asset and cloud state.
     */
    val avatarPhase: AvatarCloud.Phase
        get() = AvatarCloud.phase(
            isLoggedIn,
            avatarBytes != null,
            AvatarCloud.isLocalBound(
                uploadedSig != null && uploadedSig == localSig(),
                uploadedAsset,
                avatarCloud,
                cloudKnown,
            ),
            avatarCloud,
        )

    val avatarErrorText: String? get() = avatarFailure?.text

    /** 上传当前本地头像并绑定到本人资料;[revert] 记着换图前的头像,被服务端拒收时装回去。 */
    fun uploadAvatar(revert: AvatarRevert? = null) {
        val bytes = avatarBytes ?: return
        if (!isLoggedIn || avatarUploading) return
        avatarUploading = true
        ioScope.launch { runAvatarUpload(bytes, revert) }
    }

    /**
     * Backends are parameters so they can be replaced. The flag is set again for callers that
     * invoke this directly. The signature comes from the uploaded bytes, not from whatever
     * avatarBytes holds when the upload finishes.
     */
    internal suspend fun runAvatarUpload(
        bytes: ByteArray,
        revert: AvatarRevert? = null,
        upload: ImageUploadApi = ImageUploadBackend.api,
        api: AvatarApi = AvatarBackend.api,
    ) {
        val sig = AvatarCloud.signature(bytes)
        avatarUploading = true
        avatarFailure = null
        try {
            val bound = AvatarCloud.uploadAndBind(bytes, upload, api)
            avatarCloud = bound
            cloudKnown = true
            uploadedSig = sig
            uploadedAsset = bound.assetId
            if (!fixtureMode) prefs?.edit()?.putString("avatar_uploaded_sig", sig)
                ?.putString("avatar_uploaded_asset", bound.assetId)?.apply()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ImageUploadFailure) {
            failAvatarUpload(bytes, e, revert)
        } catch (e: Exception) {
            // Any other error is reported as the generic failure built from code -1.
            failAvatarUpload(bytes, ImageUploadRules.failure(-1, null), revert)
        } finally {
            // Cleared on every path, including cancellation.
            avatarUploading = false
        }
    }

    /**
     * The identity check means a revert only happens while the rejected image is still the current
     * one. If the user picked another image meanwhile, only the failure is recorded.
     */
    private fun failAvatarUpload(bytes: ByteArray, f: ImageUploadFailure, revert: AvatarRevert?) {
        // 服务端拒收新图,且这期间头像没再换过 → 装回换图前那张
        if (revert != null && AvatarCloud.rejectsNewImage(f) && avatarBytes === bytes) {
            setAvatar(revert.previous)
        }
        avatarFailure = f
    }

    /** 删掉本地头像;已登录时同时标记服务端删单并后台执行,没删成的下次 [refreshAvatarCloud] 续删。 */
    fun removeAvatar() {
        // Deletes the avatar file as well, outside fixture mode.
        setAvatar(null)
        avatarFailure = null
        uploadedSig = null
        uploadedAsset = null
        // The pending flag is written to disk before the delete starts, so if the process dies,
        // init reloads it and the next refreshAvatarCloud retries.
        if (!fixtureMode && isLoggedIn) {
            avatarDeletePending = true
            prefs?.edit()?.remove("avatar_uploaded_sig")?.remove("avatar_uploaded_asset")
                ?.putBoolean("avatar_delete_pending", true)?.apply()
            ioScope.launch { runPendingAvatarDelete() }
            return
        }
        if (!fixtureMode) {
            prefs?.edit()?.remove("avatar_uploaded_sig")?.remove("avatar_uploaded_asset")?.apply()
        }
    }

    /**
     * Does nothing unless a delete is pending. On success the cloud is marked known and empty; on
     * failure the flag and its stored copy stay set.
     */
    internal suspend fun runPendingAvatarDelete() {
        if (!avatarDeletePending) return
        try {
            AvatarBackend.api.remove()
            avatarDeletePending = false
            avatarCloud = null
            cloudKnown = true
            prefs?.edit()?.putBoolean("avatar_delete_pending", false)?.apply()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 删不掉:标记留着,下次续删
        }
    }

    /** 应用 `/me` 回来的头像。上传进行中或删单挂起时不覆盖本地状态。 */
    fun applyAvatar(a: MeAvatar?) {
        // Skipped while an upload runs or a delete is pending, so a `/me` result fetched earlier
        // cannot overwrite newer local state.
        if (avatarUploading || avatarDeletePending) return
        avatarCloud = a
        cloudKnown = true
        // 云端有、本地没有 → 拉回本地缓存
        if (a != null && avatarBytes == null) adoptCloudAvatar(a)
    }

    /** 下载云端头像存为本地头像;flag 防重复拉,结束后总会清掉。 */
    private fun adoptCloudAvatar(a: MeAvatar) {
        // A missing or blank URL, an adoption already running, or fixture mode all leave things
        // unchanged.
        val url = a.url?.takeIf { it.isNotBlank() } ?: return
        if (adoptingCloudAvatar || fixtureMode) return
        adoptingCloudAvatar = true
        ioScope.launch {
            try {
                // A relative URL is made absolute through Api.absoluteUrl, falling back to the raw
                // string. A failed download or normalize ends the job, and finally still clears
                // the flag.
                val bytes = downloadBytes(Api.absoluteUrl(url) ?: url)
                    ?.let { AvatarCodec.normalize(it) } ?: return@launch
                setAvatar(bytes)
                val sig = AvatarCloud.signature(bytes)
                uploadedSig = sig
                uploadedAsset = a.assetId
                prefs?.edit()?.putString("avatar_uploaded_sig", sig)
                    ?.putString("avatar_uploaded_asset", a.assetId)?.apply()
            } catch (_: Exception) { // 拉不下来:下次 /me 再试
            } finally { adoptingCloudAvatar = false }
        }
    }
    /**
     * Set and cleared only by adoptCloudAvatar, so there is at most one cloud-avatar download at a
     * time from that path.
     */
    internal var adoptingCloudAvatar = false

    /** 续删挂起的头像删单,再拉 `/me` 同步手机号与头像状态。 */
    suspend fun refreshAvatarCloud() {
        // The pending delete runs first so that `/me` reports the state after the deletion.
        if (!isLoggedIn || fixtureMode) return
        runPendingAvatarDelete()
        // A failed `/me` is ignored; phone and avatar state stay as they were.
        runCatching { Api.service.me() }.onSuccess { result ->
            applyPhone(result.user)
            applyAvatar(result.avatar)
            considerAutoUploadAvatar()
        }
    }

    /** 本地有头像、云端状态已知时,按 [AvatarCloud.shouldAutoUpload] 判断是否自动补传。 */
    internal fun considerAutoUploadAvatar() {
        // Auto-upload waits until some `/me` or bind has made the cloud state known, and never
        // overlaps an upload or a pending delete.
        val bytes = avatarBytes ?: return
        if (fixtureMode || avatarUploading || avatarDeletePending || !cloudKnown) return
        val rejected = autoRejectedSig
        if (AvatarCloud.shouldAutoUpload(
                isLoggedIn,
                hasPhone,
                avatarCloud != null,
                true,
                uploadedAsset,
                rejected != null && rejected == AvatarCloud.signature(bytes),
            )
        ) {
            // Set before launching so a concurrent call sees the upload as started.
            avatarUploading = true
            ioScope.launch { runAvatarAutoUpload(bytes) }
        }
    }

    /**
     * Unlike runAvatarUpload it uploads without the phone prompt, takes no revert, and never sets
     * avatarFailure; failures are silent or only change the phone and rejection records.
     */
    internal suspend fun runAvatarAutoUpload(
        bytes: ByteArray,
        upload: ImageUploadApi = ImageUploadBackend.api,
        api: AvatarApi = AvatarBackend.api,
    ) {
        val sig = AvatarCloud.signature(bytes)
        avatarUploading = true
        try {
            val image = upload.uploadWithoutPhonePrompt(bytes, ImageUploadKind.AVATAR)
            // If bind returns null, the binding is built locally from the uploaded image's id and
            // URL with status "active".
            val bound = api.bind(image.id) ?: MeAvatar(image.id, "active", image.url)
            avatarCloud = bound
            cloudKnown = true
            uploadedSig = sig
            uploadedAsset = bound.assetId
            if (!fixtureMode) prefs?.edit()?.putString("avatar_uploaded_sig", sig)
                ?.putString("avatar_uploaded_asset", bound.assetId)?.apply()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ImageUploadFailure) {
            // A "phone_required" rejection marks the account as having no phone instead of
            // blacklisting the image.
            if (e.code == "phone_required") {
                notePhoneRequired()
            } else if (AvatarCloud.rejectsNewImage(e)) {
                // 记下被拒的这张,不再自动补传
                autoRejectedSig = sig
                if (!fixtureMode) prefs?.edit()?.putString("avatar_auto_rejected", sig)?.apply()
            }
        } catch (e: Exception) {
            // 自动补传失败不提示,下次再判断
        } finally {
            avatarUploading = false
        }
    }

    /**
     * Clears every cloud marker and the WeChat avatar record, in memory and, outside fixture mode,
     * on disk. The local avatar bytes and file are left as they are.
     */
    private fun resetAvatarCloud() {
        avatarCloud = null
        avatarFailure = null
        uploadedSig = null
        uploadedAsset = null
        cloudKnown = false
        avatarDeletePending = false
        autoRejectedSig = null
        wechatAvatarRaw = null
        wechatAvatarAccount = null
        if (!fixtureMode) {
            prefs?.edit()?.remove("avatar_uploaded_sig")?.remove("avatar_uploaded_asset")
                ?.remove("avatar_delete_pending")?.remove("avatar_auto_rejected")
                ?.remove("wechat_avatar_url")?.remove("wechat_avatar_account")?.apply()
        }
    }

    /**
     * Memory is always updated. Outside fixture mode the file is written or deleted; a write error
     * is swallowed, and before init there is no file to touch.
     */
    fun setAvatar(bytes: ByteArray?) {
        avatarBytes = bytes
        avatarFailure = null
        if (!fixtureMode) {
            val file = avatarFile ?: return
            runCatching {
                if (bytes != null) file.writeBytes(bytes) else file.delete()
            }
        }
    }

    /**
     * Blocking call, so it runs from IO coroutines. Both timeouts are 8 s; any status other than
     * 200 and any exception give null, and the connection is always disconnected.
     */
    internal fun downloadBytes(url: String): ByteArray? = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        try {
            if (connection.responseCode != 200) null
            else connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /** 微信登录时记下客户端带的头像 URL,连同当前账号一起存盘。 */
    fun noteWeChatAvatar(url: String?) {
        // Only recorded for a WeChat login. The current accountId is stored with it, so if
        // accountId is still null, wechatAvatarUrl stays null.
        if (url.isNullOrBlank() || loginMethod != "wechat") return
        wechatAvatarRaw = url
        wechatAvatarAccount = accountId
        if (!fixtureMode) {
            prefs?.edit()?.putString("wechat_avatar_url", url)
                ?.putString("wechat_avatar_account", accountId)?.apply()
        }
    }

    /**
     * Same guard-and-flag pattern as uploadAvatar.
     */
    fun useWeChatAvatar() {
        if (!isLoggedIn || avatarUploading) return
        avatarUploading = true
        ioScope.launch { runUseWeChatAvatar() }
    }

    /**
     * Whatever useWeChat returns goes to adoptFromCloud. Any error, including one from PhoneGate,
     * becomes a non-retryable-looking failure whose text comes from AvatarCloud.useWeChatError.
     */
    internal suspend fun runUseWeChatAvatar(api: AvatarApi = AvatarBackend.api) {
        avatarUploading = true
        avatarFailure = null
        try {
            val avatar = PhoneGate.guarded { api.useWeChat() }
            adoptFromCloud(avatar)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            avatarFailure = ImageUploadFailure(AvatarCloud.useWeChatError(e), false)
        } finally {
            avatarUploading = false
        }
    }

    /**
     * Also requires a known cloud avatar. avatarAdopting lets the UI tell this apart from an
     * upload.
     */
    fun useCloudAvatar() {
        if (!isLoggedIn || avatarUploading || avatarCloud == null) return
        avatarUploading = true
        avatarAdopting = true
        ioScope.launch { runUseCloudAvatar() }
    }

    /**
     * Works on a snapshot of avatarCloud taken at start. Errors are not caught here and
     * avatarFailure is not set; adoptFromCloud already turns download failures into null.
     */
    internal suspend fun runUseCloudAvatar() {
        val cloud = avatarCloud
        avatarUploading = true
        avatarAdopting = true
        avatarFailure = null
        try {
            if (cloud != null) adoptFromCloud(cloud)
        } finally {
            avatarUploading = false
            avatarAdopting = false
        }
    }

    /** 以云端头像为准:下载成功就存为本地头像并记为已绑定,否则清空本地头像。 */
    private fun adoptFromCloud(avatar: MeAvatar?) {
        avatarCloud = avatar
        cloudKnown = true
        val url = avatar?.url?.takeIf { it.isNotBlank() }
        val bytes = if (avatar != null && url != null && !fixtureMode) {
            downloadBytes(Api.absoluteUrl(url) ?: url)?.let { AvatarCodec.normalize(it) }
        } else {
            null
        }
        if (avatar != null && bytes != null) {
            setAvatar(bytes)
            val sig = AvatarCloud.signature(bytes)
            uploadedSig = sig
            uploadedAsset = avatar.assetId
            prefs?.edit()?.putString("avatar_uploaded_sig", sig)
                ?.putString("avatar_uploaded_asset", avatar.assetId)?.apply()
        } else {
            setAvatar(null)
            uploadedSig = null
            uploadedAsset = null
            prefs?.edit()?.remove("avatar_uploaded_sig")?.remove("avatar_uploaded_asset")?.apply()
        }
    }

    /**
     * Everything the server reported is applied before the background work starts: the avatar
     * refresh, CloudSync.onLogin and the accountId backfill.
     */
    fun setSession(
        token: String,
        nickname: String,
        accountId: String? = null,
        method: String? = null,
        phone: String? = null,
        hasPhone: Boolean? = null,
        phoneMasked: String? = null,
    ) {
        sessionToken = token
        secrets?.put(K_TOKEN, token)
        deleteAccountError = null
        // Overwritten even with null, unlike method and phone, which keep their previous values
        // when none is given.
        this.accountId = accountId
        if (method != null) loginMethod = method
        if (!phone.isNullOrBlank()) loginPhone = phone
        writePhone(hasPhone, phoneMasked)
        // Writes the field rather than the parameter, so a login without a method re-persists the
        // old one.
        prefs?.edit()?.putString("account_id", accountId)?.putString("login_method", loginMethod)?.apply()
        secrets?.put(K_PHONE, loginPhone)
        // A blank nickname or one equal to the current nickname causes no save.
        if (nickname.isNotBlank() && nickname != profile.nickname) {
            save(profile.copy(nickname = nickname))
        }
        SessionExpiry.markLoggedIn()
        // This refresh and the backfill below run concurrently, and each may call `/me`.
        ioScope.launch { refreshAvatarCloud() }
        CloudSync.onLogin(accountId)
        ioScope.launch { backfillAccountIdIfNeeded() }
    }

    /** 已登录但本地没有 accountId 时,从 `/me` 补上,并同步昵称、封禁、手机号与头像。 */
    suspend fun backfillAccountIdIfNeeded() {
        if (!isLoggedIn || accountId != null) return
        runCatching { Api.service.me() }.onSuccess { result ->
            accountId = result.user.id
            prefs?.edit()?.putString("account_id", result.user.id)?.apply()
            if (result.user.nickname.isNotBlank() && result.user.nickname != profile.nickname) {
                save(profile.copy(nickname = result.user.nickname))
            }
            SessionGate.applyBanned(result.banned)
            applyPhone(result.user)
            applyAvatar(result.avatar)
            considerAutoUploadAvatar()
        }
    }

    /**
     * Like the backfill, but it keeps an existing accountId, skips the nickname and passes prompt
     * through to SessionGate.applyBanned.
     */
    suspend fun refreshAccountGate(prompt: Boolean = false) {
        if (!isLoggedIn) return
        runCatching { Api.service.me() }.onSuccess { result ->
            if (accountId == null && result.user.id.isNotBlank()) {
                accountId = result.user.id
                prefs?.edit()?.putString("account_id", result.user.id)?.apply()
            }
            SessionGate.applyBanned(result.banned, prompt)
            applyPhone(result.user)
            applyAvatar(result.avatar)
            considerAutoUploadAvatar()
        }
    }

    /**
     * A null hasPhone from the server leaves the local phone state unchanged.
     */
    fun applyPhone(user: AuthUser) {
        val has = user.hasPhone ?: return
        writePhone(has, user.phoneMasked)
    }

    /**
     * Used when the server demands a phone; ignored when logged out.
     */
    fun notePhoneRequired() {
        if (isLoggedIn) writePhone(false, null)
    }

    /** 绑定手机号成功:没给掩码就沿用现有的。 */
    fun markPhoneBound(masked: String?) {
        if (!isLoggedIn) return
        writePhone(true, masked?.takeIf { it.isNotBlank() } ?: phoneMasked)
        ioScope.launch { refreshAccountGate() }
    }

    /** 掩码只在确认已绑定时保留。 */
    private fun writePhone(has: Boolean?, masked: String?) {
        hasPhone = has
        phoneMasked = if (masked == null || has != true || masked.isBlank()) null else masked
        if (fixtureMode) return
        prefs?.edit()?.let { editor ->
            if (has == null) {
                editor.remove("has_phone")
            } else {
                editor.putString("has_phone", if (has) "1" else "0")
            }
            editor.apply()
            // The normalized mask goes to secrets, not the raw argument.
            secrets?.put(K_PHONE_MASKED, phoneMasked)
        }
    }

    /**
     * Drops the token only if it is the fixture one; the other staged fields keep their values.
     */
    fun clearFixtureSession() {
        if (sessionToken == FIXTURE_TOKEN) sessionToken = null
        fixtureMode = false
    }

    /** 进入演示态:只在调试构建、且当前没有真令牌时生效。 */
    internal fun stageFixture(
        method: String?,
        phone: String?,
        profile: UserProfile? = null,
        accountId: String? = null,
        hasPhone: Boolean? = null,
        phoneMasked: String? = null,
    ): Boolean {
        // When not allowed, returns false and changes nothing.
        if (!fixtureAllowed(BuildConfig.DEBUG, sessionToken)) return false
        fixtureMode = true
        sessionToken = FIXTURE_TOKEN
        loginMethod = method
        loginPhone = phone
        this.hasPhone = hasPhone
        this.phoneMasked = phoneMasked
        if (profile != null) this.profile = profile
        if (accountId != null) this.accountId = accountId
        return true
    }

    /**
     * debug=true with no token or with FIXTURE_TOKEN gives true; any real token or a release build
     * gives false.
     */
    internal fun fixtureAllowed(debug: Boolean, token: String?): Boolean =
        debug && (token == null || token == FIXTURE_TOKEN)

    /**
     * Stops deleteAccount from starting twice.
     */
    var deletingAccount by mutableStateOf(false)
        internal set

    var deleteAccountError by mutableStateOf<String?>(null)
        internal set

    /**
     * Bumped after each successful purge so observers can react.
     */
    var accountDeletedVersion by mutableStateOf(0)
        internal set

    fun clearDeleteAccountError() {
        deleteAccountError = null
    }

    /**
     * Bumped inside purgeLocalData, before the fresh default profile is saved.
     */
    var localDataPurgedVersion by mutableStateOf(0)
        private set

    /** 注销账号:令牌已失效时直接按掉线登出;否则后台请求,成功后清空本机数据。 */
    fun deleteAccount(failureText: (Throwable) -> String, beforePurge: () -> Unit = {}) {
        if (deletingAccount) return
        val token = sessionToken
        // With no token, the error text is set first, then the session is dropped as expired.
        if (token.isNullOrEmpty()) {
            deleteAccountError =
                "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548,\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u518d\u6ce8\u9500"
            logout(sessionExpired = true)
            return
        }
        deletingAccount = true
        deleteAccountError = null
        ioScope.launch {
            val result = runCatching { Api.service.deleteAccount("Bearer $token") }
            when (deleteOutcome(token, sessionToken, result.isSuccess)) {
                DeleteOutcome.PURGE -> {
                    beforePurge()
                    purgeLocalData()
                    accountDeletedVersion += 1
                }
                // FAILED only happens when the request failed, so exceptionOrNull is normally the
                // real error.
                DeleteOutcome.FAILED ->
                    deleteAccountError = failureText(result.exceptionOrNull() ?: StaleSessionException)
                DeleteOutcome.STALE -> Unit
            }
            // Reset after every outcome, including STALE.
            deletingAccount = false
        }
    }

    /** 注销请求结束时的处理:发请求后会话变了 → 作废;成功 → 清本机;已登出 → 作废;否则失败。 */
    internal fun deleteOutcome(sent: String, now: String?, success: Boolean): DeleteOutcome {
        if (now != null && now != sent) return DeleteOutcome.STALE
        if (success) return DeleteOutcome.PURGE
        if (now == null) return DeleteOutcome.STALE
        return DeleteOutcome.FAILED
    }

    /**
     * Decodes on IO. A null stream or a decode error both give null, and onDone always runs on
     * Main.
     */
    fun loadForCrop(context: Context, uri: Uri, onDone: (Bitmap?) -> Unit) {
        val app = context.applicationContext
        ioScope.launch {
            val bitmap = runCatching {
                app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            withContext(Dispatchers.Main) { onDone(bitmap) }
        }
    }

    /**
     * Rect edges are truncated to ints. A rect outside the bitmap makes createBitmap throw, which
     * is caught, so onDone receives false and the avatar is unchanged.
     */
    fun commitAvatarCrop(src: Bitmap, crop: RectF, onDone: (Boolean) -> Unit) {
        ioScope.launch {
            val bytes = runCatching {
                val cropped = Bitmap.createBitmap(
                    src,
                    crop.left.toInt(),
                    crop.top.toInt(),
                    crop.width().toInt(),
                    crop.height().toInt(),
                )
                val out = ByteArrayOutputStream()
                // JPEG quality 90, then AvatarCodec.normalize.
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)
                AvatarCodec.normalize(out.toByteArray())
            }.getOrNull()
            if (bytes != null) {
                // The previous bytes are captured before setAvatar so a server rejection of the
                // new image can restore them.
                val revert = AvatarRevert(avatarBytes)
                setAvatar(bytes)
                uploadAvatar(revert)
            }
            withContext(Dispatchers.Main) { onDone(bytes != null) }
        }
    }

    /**
     * When logged out or in fixture mode, the rename is only applied locally; otherwise the server
     * request must succeed first.
     */
    fun rename(name: String, onDone: (Result<String>) -> Unit = {}) {
        val token = sessionToken
        ioScope.launch {
            val result = runCatching {
                if (token != null && !fixtureMode) PhoneGate.guarded(false) { renameRequest(name) }
                // 请求期间会话变了:结果作废
                if (sessionToken != token) throw StaleSessionException
                name
            }
            // Applied on the main thread, where the other profile edits are saved, so neither write loses the other.
            withContext(Dispatchers.Main) { result.onSuccess { applyNickname(it) }; onDone(result) }
        }
    }

    /**
     * Blank names are ignored.
     */
    fun applyNickname(nickname: String) {
        if (nickname.isNotBlank()) save(profile.copy(nickname = nickname))
    }

    /** 清空本机所有账号相关数据,换回一份新的默认档案。 */
    fun purgeLocalData() {
        IntercomProvider.leaveOnLogout()
        sessionToken = null
        accountId = null
        loginMethod = null
        loginPhone = null
        hasPhone = null
        phoneMasked = null
        // Unlike logout, this also removes the stored profile.
        prefs?.edit()?.remove("account_id")?.remove("login_method")?.remove("profile")?.remove("has_phone")?.apply()
        secrets?.remove(K_TOKEN, K_PHONE, K_PHONE_MASKED)
        setAvatar(null)
        resetAvatarCloud()
        VehiclePhotoStore.purgeAll()
        VehicleDetailStore.purgeAll()
        CloudSync.onPurge()
        SessionExpiry.forgetLoggedIn()
        SessionGate.reset()
        RouteLibrary.purgeAll()
        SearchHistory.purgeAll()
        RiderStats.purgeAll()
        TrackStore.purgeAll()
        RideLedger.purgeAll()
        RiderTagStore.purgeForAccountDeletion()
        RideLedgerConsent.clearAsked()
        BadgeStore.purgeAll()
        MembershipStore.purgeAll()
        RallyLocalStore.purgeAll()
        RallyShareOffOutbox.purgeAll()
        appContext?.let { ReplicateOutbox.purgeAll(it) }
        MotoGateStore.purgeAll()
        appContext?.getSharedPreferences("galnevia", Context.MODE_PRIVATE)?.edit()
            ?.remove("wt_last_province_count")?.apply()
        appContext?.let { VoiceQuotaDay.clear(it) }
        appContext?.let { OffroadImportStore.purgeAll(it) }
        localDataPurgedVersion += 1
        // Saved last, after CloudSync.onPurge, so the new default profile is stamped after the
        // purge.
        save(UserProfile.Default.copy(nickname = "\u9a91\u58eb_" + randomSuffix(), bio = "", vehicles = emptyList()))
    }

    /**
     * sessionExpired keeps FirstRideSession parked, the SessionExpiry logged-in marker and
     * MotoGateStore data, which a deliberate logout clears.
     */
    fun logout(sessionExpired: Boolean = false, revokeOnServer: Boolean = false) {
        resetAvatarCloud()
        val stoppedRally = RallyForegroundService.stopAll(sessionExpired)
        if (!sessionExpired) FirstRideSession.endParked()
        IntercomProvider.leaveOnLogout()
        val token = sessionToken
        // The account and token are captured here, before the fields are cleared below, and handed
        // with the stopped rally to the three-argument logout on IO; a missing token skips it.
        if (revokeOnServer) {
            if (!token.isNullOrEmpty()) {
                val account = accountId
                ioScope.launch { logout(stoppedRally, account, token) }
            }
        } else if (stoppedRally != null) {
            Log.i(
                "galnevia",
                "\u6389\u7ebf\u9000\u51fa:\u5df2\u505c\u6389 $stoppedRally" +
                    " \u7684\u4f4d\u7f6e\u4e0a\u62a5,\u670d\u52a1\u7aef\u90a3\u534a\u7b14\u4ea4\u7ed9\u6e05\u626b",
            )
        }
        // The avatar file and profile stay on disk; only session, phone and account fields are
        // cleared.
        sessionToken = null
        deleteAccountError = null
        accountId = null
        loginMethod = null
        loginPhone = null
        hasPhone = null
        phoneMasked = null
        prefs?.edit()?.remove("account_id")?.remove("login_method")?.remove("has_phone")?.apply()
        secrets?.remove(K_TOKEN, K_PHONE, K_PHONE_MASKED)
        if (!sessionExpired) SessionExpiry.forgetLoggedIn()
        SessionGate.reset()
        MembershipStore.purgeAll()
        appContext?.let { VoiceQuotaDay.clear(it) }
        if (!sessionExpired) MotoGateStore.purgeAll()
        RallyLocalStore.purgeAll(sessionExpired)
    }

    internal fun debugStageAvatar(phase: String, bytes: ByteArray) {}

    internal fun debugStageSession(token: String, account: String = "debug-account") {}

    fun installFixtureSession() {}

    /** 换图前的头像:上传被拒时用它回滚。 */
    class AvatarRevert(val previous: ByteArray?)

    /**
     * Results of deleteOutcome.
     */
    enum class DeleteOutcome { PURGE, FAILED, STALE }

    /**
     * A single shared instance, thrown by rename and used as the fallback cause in deleteAccount.
     */
    object StaleSessionException : Exception("stale session")
}
