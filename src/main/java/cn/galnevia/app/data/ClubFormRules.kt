/*
 * Checks the club settings form on the client and builds a PATCH body. The check methods return an
 * error message, or null when the value is acceptable. `runes` counts Unicode code points, so one
 * Chinese character or one emoji counts as a single character. `patch` compares each edited value
 * with the original form and leaves unchanged fields as null. The badge and QR asset ids are
 * passed straight into the body.
 */
package cn.galnevia.app.data

/**
 * 俱乐部表单的客户端校验与补丁归类（纯逻辑，便于单测）。
 * 只有真正改过的字段才进 PATCH。
 */
object ClubFormRules {

    const val NAME_MIN = 2
    const val NAME_MAX = 20
    const val INTRO_MAX = 200
    const val WECHAT_MAX = 40

    private val WECHAT = Regex("^[A-Za-z0-9_-]+$")

    /** Unicode 码点数（中文按 1 字）。 */
    fun runes(s: String): Int = s.codePointCount(0, s.length)

    /**
     * The name and intro are not trimmed here, but `isNotBlank` already treats whitespace-only
     * input as empty; a changed city or a chosen badge alone also counts as a change.
     */
    fun createDirty(name: String, intro: String, city: String?, initialCity: String?, hasBadge: Boolean): Boolean =
        name.isNotBlank() || intro.isNotBlank() || city != initialCity || hasBadge

    /** 名称校验：trim 后 2–20 字。 */
    fun nameError(raw: String): String? {
        // The name is trimmed before counting, so "  ab " counts as 2 and passes, while a single
        // emoji counts as 1 and fails the minimum.
        val n = runes(raw.trim())
        return if (n < NAME_MIN || n > NAME_MAX) "名称 $NAME_MIN–$NAME_MAX 字" else null
    }

    fun introError(raw: String): String? =
        if (runes(raw.trim()) > INTRO_MAX) "简介最多 $INTRO_MAX 字" else null

    fun wechatUnfilled(f: ClubSettingsForm): Boolean = f.showWechat && f.wechatId.isBlank()

    fun qrUnfilled(f: ClubSettingsForm, hasQr: Boolean): Boolean = f.showQr && !hasQr

    /** 官方微信号：字母数字下划线、连字符，≤40；空值不报错。 */
    fun wechatError(raw: String): String? {
        val t = raw.trim()
        // `length` counts UTF-16 units, but the regex only admits ASCII characters, so it equals
        // the character count. For example "wx_01" passes, "微信" fails, and whitespace-only input
        // passes.
        return if (t.isEmpty() || (t.length <= WECHAT_MAX && t.matches(WECHAT))) null
        else "微信号只能是字母、数字、下划线或连字符"
    }

    /** PATCH 归类：与原值相同的字段置 null，非 null 的字段才写进补丁。 */
    fun patch(
        original: ClubSettingsForm,
        edited: ClubSettingsForm,
        badgeAssetId: String?,
        qrAssetId: String?
    ): ClubPatchBody {
        val name = edited.name.trim()
        val intro = edited.intro.trim()
        // 上传了自定义勋章时不再带预设
        val badgePreset = edited.badgePreset?.takeIf {
            badgeAssetId == null && it != original.badgePreset
        }
        val wechat = edited.wechatId.trim()
        // Trimmed edited text is compared with the original values unchanged; an empty edited city
        // id is never sent.
        return ClubPatchBody(
            name = name.takeIf { it != original.name },
            intro = intro.takeIf { it != original.intro },
            badgeAssetId = badgeAssetId,
            badgePreset = badgePreset,
            qrAssetId = qrAssetId,
            wechatId = wechat.takeIf { it != original.wechatId },
            showWechat = edited.showWechat.takeIf { it != original.showWechat },
            showQr = edited.showQr.takeIf { it != original.showQr },
            contactScope = edited.contactScope.takeIf { it != original.contactScope },
            cityRegionId = edited.cityRegionId.takeIf { it.isNotEmpty() && it != original.cityRegionId },
            joinMode = edited.joinMode.takeIf { it != original.joinMode },
            joinRegion = edited.joinRegion.takeIf { it != original.joinRegion },
            joinBrands = edited.joinBrands.takeIf { it != original.joinBrands },
        )
    }
}
