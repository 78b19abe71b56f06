package cn.galnevia.app.data

import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Pure update policy for the manual Android update.
 * No android.* imports so it is unit-testable on the plain JVM. The wire format is
 * [AndroidLatestDto].
 */
object AppUpdatePolicy {

    sealed interface Resume {
        data class From(val from: Long) : Resume
        data object Fresh : Resume
        data object Complete : Resume
        data object Oversize : Resume
    }

    enum class Write { APPEND, TRUNCATE, RESTART, FAIL }
    enum class VerifyFail { SHA256, PACKAGE, SIGNATURE }

    private val SHA256_RE = Regex("^[0-9a-fA-F]{64}$")
    /**
     * At most nine digits, so toIntOrNull always succeeds on a match.
     */
    private val APK_NAME_RE = Regex("^galnevia-([0-9]{1,9})\\.apk$")

    // Lenient decode: unknown keys are ignored and invalid values coerce to field defaults,
    // leaving field validation to parse().
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /** Decode an element into a strict AndroidLatest; any failure or invalid field -> null. */
    fun parseElement(el: JsonElement?, allowLocalHttp: Boolean = false): AndroidLatest? {
        // A null or JSON null element yields null rather than a decode failure.
        if (el == null || el is JsonNull) return null
        val dto = runCatching { lenientJson.decodeFromJsonElement(AndroidLatestDto.serializer(), el) }.getOrNull()
        return parse(dto, allowLocalHttp)
    }

    fun parseText(text: String, allowLocalHttp: Boolean = false): AndroidLatest? {
        val el = runCatching { lenientJson.parseToJsonElement(text) }.getOrNull() ?: return null
        return parseElement(el, allowLocalHttp)
    }

    private const val MIB = 1_048_576L
    const val SNOOZE_MS = 24L * 60 * 60 * 1000
    const val FOREGROUND_RECHECK_MS = 6L * 60 * 60 * 1000
    const val PACKAGE_NAME = "cn.galnevia.app"

    /** bytes -> ceil(bytes / MiB). */
    fun mbCeil(bytes: Long): Long = if (bytes <= 0) 0L else (bytes + MIB - 1) / MIB

    fun sizeLine(bytes: Long): String = "安装包 ${mbCeil(bytes)} MB"

    /** Integer-MiB progress that is clamped, ceil-consistent, and 100% only once complete. */
    fun progressLine(downloaded: Long, total: Long): String {
        val totalMb = mbCeil(total)
        val shownMb =
            if (downloaded >= total) totalMb else min(downloaded.coerceAtLeast(0L) / MIB, totalMb)
        return "已下载 $shownMb / $totalMb MB"
    }

    // Prompt only for a newer, not snoozed version while nothing else is busy.
    fun shouldAutoPrompt(
        latest: AndroidLatest?,
        localCode: Int,
        snoozedCode: Int,
        snoozedAtMs: Long,
        nowMs: Long,
        busy: Boolean,
    ): Boolean {
        if (latest == null) return false
        if (!isNewer(latest.versionCode, localCode)) return false
        if (isSnoozed(snoozedCode, snoozedAtMs, latest.versionCode, nowMs)) return false
        return !busy
    }

    /** Canonical APK cache name for a server versionCode. */
    fun apkFileName(versionCode: Int): String = "galnevia-$versionCode.apk"

    /** Cache names at or below the running version. */
    fun staleApks(names: List<String>, localCode: Int): List<String> =
        names.filter { fileName ->
            val code = APK_NAME_RE.find(fileName)?.groupValues?.get(1)?.toIntOrNull()
            // Names that do not match the cache pattern are never returned.
            code != null && code <= localCode
        }

    /** Any galnevia-<code>.apk whose code differs from keepCode. */
    fun otherApks(names: List<String>, keepCode: Int): List<String> =
        names.filter { fileName ->
            val code = APK_NAME_RE.find(fileName)?.groupValues?.get(1)?.toIntOrNull()
            code != null && code != keepCode
        }

    /**
     * Nonpositive existing means nothing usable is cached; a file longer than total cannot be the
     * expected APK.
     */
    fun resumePlan(existing: Long, total: Long): Resume = when {
        existing <= 0L -> Resume.Fresh
        existing < total -> Resume.From(existing)
        existing == total -> Resume.Complete
        else -> Resume.Oversize
    }

    /**
     * 206 is appended only when the server's range starts exactly at the requested offset. 200
     * means the full body was sent, so the file is rewritten. 416 means the range was refused.
     */
    fun writeMode(httpCode: Int, requestedFrom: Long, contentRange: String?): Write = when (httpCode) {
        206 -> {
            val start = contentRangeStart(contentRange)
            if (start == requestedFrom) Write.APPEND else Write.FAIL
        }
        200 -> Write.TRUNCATE
        416 -> Write.RESTART
        else -> Write.FAIL
    }

    /** Start offset from `Content-Range: bytes a-b/c`, or null if malformed. */
    internal fun contentRangeStart(header: String?): Long? {
        if (header == null) return null
        // The total after the slash may be "*" when unknown; only the start offset is used.
        val m = Regex("^\\s*bytes\\s+([0-9]+)-[0-9]+/(?:[0-9]+|\\*)\\s*$").find(header)
        return m?.groupValues?.get(1)?.toLongOrNull()
    }

    fun sha256Matches(actualHex: String?, expectedHex: String): Boolean =
        !actualHex.isNullOrEmpty() && actualHex.equals(expectedHex, ignoreCase = true)

    fun packageMatches(archivePackage: String?, archiveVersionCode: Long?, expectedCode: Int): Boolean =
        archivePackage == PACKAGE_NAME && archiveVersionCode == expectedCode.toLong()

    /** Archive signers equal the installed ones, or the archive's signing history contains all installed signers. */
    fun signersMatch(
        archiveSigners: Set<String>?,
        archiveHistory: Set<String>?,
        installedSigners: Set<String>?,
    ): Boolean {
        // Empty or missing signer sets never match.
        if (archiveSigners.isNullOrEmpty() || installedSigners.isNullOrEmpty()) return false
        if (archiveSigners == installedSigners) return true
        return !archiveHistory.isNullOrEmpty() && archiveHistory.containsAll(installedSigners)
    }

    /** Consolidated identity check in the declared order so the FIRST failure is deterministic. */
    fun verify(
        expected: AndroidLatest,
        actualSha256: String?,
        archivePackage: String?,
        archiveVersionCode: Long?,
        archiveSigners: Set<String>?,
        archiveHistory: Set<String>?,
        installedSigners: Set<String>?,
    ): VerifyFail? = when {
        // SHA256 is checked first, so a corrupt download reports SHA256 even if other checks would
        // also fail.
        !sha256Matches(actualSha256, expected.sha256) -> VerifyFail.SHA256
        !packageMatches(archivePackage, archiveVersionCode, expected.versionCode) -> VerifyFail.PACKAGE
        !signersMatch(archiveSigners, archiveHistory, installedSigners) -> VerifyFail.SIGNATURE
        else -> null
    }

    fun autoCheckDue(lastCheckMs: Long, nowMs: Long): Boolean {
        // Zero or negative means no check was recorded.
        if (lastCheckMs <= 0L) return true
        val delta = nowMs - lastCheckMs
        // A clock set back by 6h or more also counts as due, so a backward jump cannot suppress
        // checks indefinitely.
        return delta >= FOREGROUND_RECHECK_MS || delta <= -FOREGROUND_RECHECK_MS
    }

    /** Upgrade eligibility is decided only by version comparison. */
    fun isNewer(latestCode: Int, localCode: Int): Boolean = latestCode > localCode

    /** A snooze holds for the same version within 24h of snoozedAtMs, in either direction. */
    fun isSnoozed(snoozedCode: Int, snoozedAtMs: Long, latestCode: Int, nowMs: Long): Boolean {
        // A snooze only applies to the exact version it was recorded for.
        if (snoozedCode <= 0 || snoozedCode != latestCode) return false
        if (snoozedAtMs <= 0L) return false
        val delta = nowMs - snoozedAtMs
        // Half-open window of 24h on either side; a snooze older than 24h, or more than 24h ahead,
        // no longer applies.
        return delta in -SNOOZE_MS..<SNOOZE_MS
    }

    /**
     * Validate a DTO into a strict AndroidLatest. Any missing or invalid field returns null.
     */
    fun parse(dto: AndroidLatestDto?, allowLocalHttp: Boolean = false): AndroidLatest? {
        if (dto == null) return null
        // The upper bound keeps the later toInt() lossless.
        if (dto.versionCode <= 0L || dto.versionCode > Int.MAX_VALUE) return null
        if (dto.sizeBytes <= 0L) return null
        val name = dto.versionName.trim()
        if (name.isEmpty() || name.length > 32) return null
        if (!SHA256_RE.matches(dto.sha256)) return null
        val url = dto.url.trim()
        if (!urlAllowed(url, allowLocalHttp)) return null
        val notes = dto.notes
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(4)
        return AndroidLatest(
            versionCode = dto.versionCode.toInt(),
            versionName = name,
            sizeBytes = dto.sizeBytes,
            sha256 = dto.sha256.lowercase(),
            url = url,
            notes = notes,
        )
    }

    internal fun urlAllowed(url: String, allowLocalHttp: Boolean): Boolean {
        // Scheme MUST be https, or http only when explicitly enabled with a loopback
        // host. Any userinfo is rejected.
        val m = Regex("^(https?)://([^/?#]+)(.*)$").find(url) ?: return false
        val scheme = m.groupValues[1]
        val authority = m.groupValues[2]
        if (authority.contains('@')) return false
        // Host is the text before the first colon, so a port is ignored.
        val host = authority.substringBefore(':')
        if (host.isEmpty()) return false
        if (scheme == "https") return true
        // Plain http is accepted only for these two loopback hosts and only when allowLocalHttp is
        // set.
        return allowLocalHttp && (host == "127.0.0.1" || host == "localhost")
    }
}
