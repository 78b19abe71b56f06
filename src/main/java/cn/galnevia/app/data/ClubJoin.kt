/*
 * Pure rules for club joining: they normalise the mode and region strings, build a requirement
 * summary, pick the join button state, and handle application text, brand picks and backend
 * errors. action reads the ClubDetail's joinMode and myApplication and calls cooldownDays only for
 * a rejected application whose reapplyAt is still ahead. Nothing is stored between calls, so each
 * result depends only on the arguments.
 */
package cn.galnevia.app.data

import java.time.Duration
import java.time.Instant
import kotlin.math.ceil

/** 加入申请的判定规则（纯函数）。 */
object ClubJoin {
    const val MESSAGE_MAX = 50
    const val BRAND_MAX = 5

    const val REGION_CITY = "city"
    const val REGION_PROVINCE = "province"
    const val REGION_ANY = "any"

    const val APPROVAL = "approval"
    const val OPEN = "open"

    const val PENDING = "pending"
    const val REJECTED = "rejected"

    /**
     * Any value other than "approval", null included, counts as open joining.
     */
    fun mode(raw: String?): String = if (raw == APPROVAL) APPROVAL else OPEN

    fun region(raw: String?): String {
        return when (raw) {
            REGION_CITY, REGION_PROVINCE -> raw
            else -> REGION_ANY
        }
    }

    /** 申请门槛摘要：若俱乐部未要求任何门槛，返回 null（不显示）。 */
    fun requirementLine(d: ClubDetail): String? {
        val parts = mutableListOf<String>()
        // A region name shows only when the region is restricted and the name is not blank.
        if (d.joinRegion != REGION_ANY && d.joinRegionName.isNotBlank()) {
            parts.add(d.joinRegionName.trim())
        }
        val brands = d.joinBrands
            .map { it.name.trim() }
            .filter { it.isNotEmpty() }
        if (brands.isNotEmpty()) {
            parts.add(brands.joinToString("、"))
        }
        // With neither a region nor a non-empty brand name, there is no summary line.
        if (parts.isEmpty()) return null
        return "加入要求:" + parts.joinToString(" · ")
    }

    /** 距可重新申请的天数，向上取整且至少 1（now 已过期返回 1）。 */
    fun cooldownDays(reapplyAt: Instant, now: Instant): Int {
        // This is negative when reapplyAt is already past. ceil then gives 0 or less, and
        // coerceAtLeast raises it to 1. For example, 90,000 s gives 1.04, which becomes 2 days.
        val seconds = Duration.between(now, reapplyAt).seconds
        return ceil(seconds / 86_400.0).toInt().coerceAtLeast(1)
    }

    /** 按加入方式与本人申请状态得出按钮形态。 */
    fun action(d: ClubDetail, now: Instant): ClubJoinAction {
        if (d.joinMode != APPROVAL) return ClubJoinAction.Join
        val app = d.myApplication ?: return ClubJoinAction.Apply
        if (app.isPending) return ClubJoinAction.Applied
        val reapplyAt = app.reapplyAt
        // Cooldown applies only when the application was rejected and reapplyAt is still in the
        // future. Any other settled status, or an expired cooldown, falls through to Apply.
        if (app.status == REJECTED && reapplyAt != null && reapplyAt.isAfter(now)) {
            return ClubJoinAction.Cooldown(cooldownDays(reapplyAt, now))
        }
        return ClubJoinAction.Apply
    }

    /** 申请简介：去换行、截短至 50 个码点（emoji = 1）。 */
    fun clampMessage(raw: String): String {
        val stripped = raw.replace("\r", "").replace("\n", "")
        if (ClubFormRules.runes(stripped) <= MESSAGE_MAX) return stripped
        // offsetByCodePoints keeps a surrogate pair from being split at the 50th code point.
        return stripped.substring(0, stripped.offsetByCodePoints(0, MESSAGE_MAX))
    }

    /** 切换品牌多选：已选则取消；达上限不加，原样返回。 */
    fun toggleBrand(selected: List<String>, id: String): List<String> {
        if (id in selected) return selected - id
        // At the limit, the new id is dropped and the list is returned unchanged.
        if (selected.size >= BRAND_MAX) return selected
        return selected + id
    }

    /** 本地品牌检索（name / nameEn，不区分大小写）。 */
    fun filterBrands(brands: List<CatalogBrand>, query: String): List<CatalogBrand> {
        val q = query.trim()
        if (q.isEmpty()) return brands
        return brands.filter { it.name.contains(q, ignoreCase = true) || it.nameEn.contains(q, ignoreCase = true) }
    }

    /** 把后端 (status, errorCode) 映射为调用方动作。 */
    fun react(status: Int?, code: String): ClubJoinReaction = when {
        status == 401 -> ClubJoinReaction.NeedLogin
        // This is checked before REFRESH_409, so this 409 code refreshes quietly.
        status == 409 && code == "club_join_needs_approval" -> ClubJoinReaction.RefreshQuiet
        status == 409 && code in REFRESH_409 -> ClubJoinReaction.Refresh
        status == 404 && code == "club_application_not_found" -> ClubJoinReaction.Refresh
        // This comes after the club_application_not_found check, so that code refreshes instead of
        // giving Gone.
        status == 404 -> ClubJoinReaction.Gone
        else -> ClubJoinReaction.Inline
    }

    private val REFRESH_409 = setOf(
        "club_already_member",
        "club_join_open",
        "club_application_pending",
        "club_reapply_wait",
        "club_application_closed",
    )
}
