/*
 * Turns loosely typed JSON trees from the club endpoints into club data objects without throwing.
 * Each entry point first checks the element's shape, then reads fields through typed accessors
 * that return null for absent or mistyped values, and either fills in defaults or drops the
 * record. Text is read only from string primitives, and numbers and booleans only from non-string
 * primitives. List parsers go through items, which accepts a bare array or an object with an items
 * array, and they skip entries that lack a required id. detail reuses card on the same element,
 * and listResponse reuses cards on the outer object.
 */
package cn.galnevia.app.data

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 俱乐部接口的手动 JSON 解析:逐字段读取 JsonElement。
 *
 * null-safe:字段缺失或类型不符时取默认值或 {@code null}(带过滤),绝不抛。
 * 标量只从 JsonPrimitive 读取,不强转 JsonElement。
 */
object ClubJson {

    /**
     * Arrays, primitives and JsonNull give null here, which is what lets every caller bail out
     * early.
     */
    private fun obj(el: JsonElement?): JsonObject? = el as? JsonObject

    /**
     * The isString check means an unquoted 5 or true is never read as text, and JsonNull, which is
     * not a string, also yields null.
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * String primitives are rejected, so "12" gives null rather than 12; intOrNull also gives null
     * for fractional or out-of-range numbers.
     */
    private fun JsonObject.int(k: String): Int? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    private fun JsonObject.bool(k: String): Boolean? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /**
     * Used for application ids, which may exceed the Int range.
     */
    private fun JsonObject.long(k: String): Long? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /**
     * The text must carry a UTC offset, because OffsetDateTime.parse cannot read a local time
     * without one; a parse failure is caught and becomes null.
     */
    private fun JsonObject.time(k: String): Instant? =
        str(k)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    /**
     * Only "" becomes null; whitespace-only text survives, so callers that need blank handling
     * trim first.
     */
    private fun String?.nonEmpty(): String? = this?.takeIf { it.isNotEmpty() }

    fun card(el: JsonElement?): ClubCard? {
        return el.let {
            // return@let null leaves the whole let with null, so card returns null.
            val o = obj(it) ?: return@let null
            // Only a non-empty id is required. For example, {"id":"c1"} yields a card named ""
            // with 0 members, status "public" and myRole "none".
            ClubCard(
                id = o.str("id").nonEmpty() ?: return@let null,
                name = o.str("name") ?: "",
                intro = o.str("intro") ?: "",
                badgeUrl = o.str("badgeUrl").nonEmpty(),
                cityName = o.str("cityName") ?: "",
                memberCount = o.int("memberCount") ?: 0,
                joined = o.bool("joined") ?: false,
                lastCommentAt = o.time("lastCommentAt"),
                status = o.str("status") ?: "public",
                myRole = o.str("myRole") ?: "none",
                // 在 ClubBadgePresets.RANGE 内才生效,否则 null。
                badgePreset = o.int("badgePreset").let { p ->
                    p?.takeIf { v -> v in ClubBadgePresets.RANGE }
                },
            )
        }
    }

    /**
     * Every field is optional; qrExpired falls back to false when absent.
     */
    private fun contact(el: JsonElement?): ClubContact? =
        obj(el)?.let {
            ClubContact(
                wechatId = it.str("wechatId").nonEmpty(),
                qrUrl = it.str("qrUrl").nonEmpty(),
                qrUpdatedAt = it.time("qrUpdatedAt"),
                qrDaysAgo = it.int("qrDaysAgo"),
                qrExpired = it.bool("qrExpired") ?: false,
            )
        }

    /**
     * state defaults to "none"; the pending fields skip nonEmpty, so an empty string stays ""
     * rather than null.
     */
    private fun review(el: JsonElement?): ClubReview? =
        obj(el)?.let {
            ClubReview(
                state = it.str("state") ?: "none",
                kind = it.str("kind"),
                pendingName = it.str("pendingName"),
                pendingIntro = it.str("pendingIntro"),
                pendingBadgeUrl = it.str("pendingBadgeUrl"),
                pendingQrUrl = it.str("pendingQrUrl"),
                rejectReason = it.str("rejectReason"),
            )
        }

    /**
     * The visibility flags default to true when absent, and a missing or non-object review becomes
     * a default ClubReview().
     */
    private fun settings(el: JsonElement?): ClubSettings? =
        obj(el)?.let {
            ClubSettings(
                showWechat = it.bool("showWechat") ?: true,
                showQr = it.bool("showQr") ?: true,
                contactScope = it.str("contactScope") ?: "members",
                wechatId = it.str("wechatId") ?: "",
                hasQr = it.bool("hasQr") ?: false,
                qrUpdatedAt = it.time("qrUpdatedAt"),
                review = review(it["review"]) ?: ClubReview(),
                qrUrl = it.str("qrUrl").nonEmpty(),
            )
        }

    fun detail(el: JsonElement?): ClubDetail? {
        // Parsing the card first means a detail has the same non-empty-id requirement as a card.
        val card = card(el) ?: return null
        val o = obj(el) ?: return null
        // creatorId and the avatar URLs are trimmed before nonEmpty, so whitespace-only values
        // become null; joinRegionName is trimmed but stays "" when empty; a negative
        // pendingApplications is clamped to 0.
        return ClubDetail(
            card = card,
            cityRegionId = o.str("cityRegionId") ?: "",
            creatorName = o.str("creatorName") ?: "",
            ownerName = o.str("ownerName") ?: "",
            contact = contact(o["contact"]),
            settings = settings(o["settings"]),
            queued = o.bool("queued") ?: false,
            creatorId = o.str("creatorId")?.trim().nonEmpty(),
            creatorLevel = o.int("creatorLevel") ?: 0,
            creatorLevelTitle = o.str("creatorLevelTitle") ?: "",
            creatorAvatarUrl = o.str("creatorAvatarUrl")?.trim().nonEmpty(),
            ownerAvatarUrl = o.str("ownerAvatarUrl")?.trim().nonEmpty(),
            joinMode = ClubJoin.mode(o.str("joinMode")),
            joinRegion = ClubJoin.region(o.str("joinRegion")),
            joinRegionName = o.str("joinRegionName")?.trim() ?: "",
            joinBrands = brandRefs(o["joinBrands"]),
            myApplication = application(o["myApplication"]),
            pendingApplications = (o.int("pendingApplications") ?: 0).coerceAtLeast(0),
        )
    }

    /** 品牌引用:取 id+name(缺 id 的项略过)。 */
    private fun brandRefs(el: JsonElement?): List<ClubBrandRef> {
        // Anything other than an array, including null, gives an empty list.
        val arr = el as? JsonArray ?: return emptyList()
        return arr.mapNotNull { item ->
            obj(item)?.let { o ->
                ClubBrandRef(id = o.str("id").nonEmpty() ?: return@mapNotNull null, name = o.str("name") ?: "")
            }
        }
    }

    fun application(el: JsonElement?): ClubApplication? {
        val o = obj(el) ?: return null
        // Only "pending" and "rejected" are recognised. A rejected application without a parseable
        // reapplyAt is treated as no application.
        return when (o.str("status")) {
            "pending" -> ClubApplication("pending", o.time("createdAt"))
            "rejected" -> o.time("reapplyAt")?.let { ClubApplication("rejected", o.time("createdAt"), it) }
            else -> null // null / absent => no application
        }
    }

    fun applicationItem(el: JsonElement?): ClubApplicationItem? {
        val o = obj(el) ?: return null
        // The applicant is parsed from the same object, so an item needs both a non-empty userId
        // and an id.
        val member = member(el) ?: return null
        return ClubApplicationItem(
            id = o.long("id") ?: return null,
            member = member,
            message = o.str("message") ?: "",
            createdAt = o.time("createdAt"),
        )
    }

    fun applications(el: JsonElement?): List<ClubApplicationItem> =
        items(el).mapNotNull { applicationItem(it) }

    fun member(el: JsonElement?): ClubMember? {
        val o = obj(el) ?: return null
        // A tag is kept only if it has a non-empty id and an unquoted integer level; a missing
        // tags array gives no tags.
        val tags = (o["tags"] as? JsonArray).orEmpty()
            .mapNotNull { t -> obj(t)?.let { tagObject -> ClubMemberTag(tagObject.str("id").nonEmpty() ?: return@mapNotNull null, tagObject.int("level") ?: return@mapNotNull null) } }
        return ClubMember(
            userId = o.str("userId").nonEmpty() ?: return null,
            nickname = o.str("nickname") ?: "",
            role = o.str("role") ?: "member",
            level = o.int("level") ?: 0,
            isMember = o.bool("isMember") ?: false,
            tags = tags,
            vehicleName = o.str("vehicleName"),
            levelTitle = o.str("levelTitle") ?: "",
            // 去空白后为空则为 null。
            avatarUrl = o.str("avatarUrl")?.trim().nonEmpty(),
        )
    }

    fun members(el: JsonElement?): List<ClubMember> = items(el).mapNotNull { member(it) }

    fun cards(el: JsonElement?): List<ClubCard> = items(el).mapNotNull { card(it) }

    /** 裸数组 | {items:[...]} 都支持。 */
    private fun items(el: JsonElement?): List<JsonElement> = when (el) {
        is JsonArray -> el
        is JsonObject -> (el["items"] as? JsonArray).orEmpty()
        else -> emptyList()
    }

    /**
     * 分页列表解析。`total` 缺失时取本页条数;`province` 的 `name` 为空白时置 null。
     */
    fun listResponse(el: JsonElement?): ClubListResponse? {
        val o = obj(el) ?: return null
        // Passing the outer object makes items read its items array.
        val listItems = cards(o)
        // A province with a blank name is dropped, while city is kept even when its name is empty.
        val prov = region(o["province"])?.takeIf { it.name.isNotBlank() }
        return ClubListResponse(
            items = listItems,
            total = o.int("total") ?: listItems.size,
            city = region(o["city"]),
            province = prov,
        )
    }

    /**
     * A region needs a non-empty regionId; name defaults to "".
     */
    private fun region(el: JsonElement?): ClubCity? =
        obj(el)?.let { ClubCity(regionId = it.str("regionId").nonEmpty() ?: return@let null, name = it.str("name") ?: "") }

    fun badgePresets(el: JsonElement?): List<ClubBadgePreset> {
        val mapped = items(el).mapNotNull { item ->
            item.let {
                val o = obj(it) ?: return@let null
                // Entries without an integer preset are skipped before the list is passed to
                // ClubBadgePresets.clean.
                ClubBadgePreset(preset = o.int("preset") ?: return@let null, url = o.str("url") ?: "")
            }
        }
        return ClubBadgePresets.clean(mapped)
    }

    fun comments(el: JsonElement?): List<Comment> =
        items(el).mapNotNull { item ->
            item.let {
                // Each comment is decoded on its own, so a malformed entry is skipped instead of
                // failing the whole list.
                runCatching {
                    Api.json.decodeFromJsonElement(Comment.serializer(), it)
                }.getOrNull()
            }
        }
}
