/*
 * Holds the text and state for the cruise sheet in its two kinds. Both factories take a possibly
 * null status DTO and use a default-constructed DTO when it or its section is null. They then fall
 * back field by field to built-in text whenever a server string is blank or a list is empty. For
 * upsell, promise is null and busy stays false.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.CruiseConsentTextDto
import cn.galnevia.app.data.CruiseCopy
import cn.galnevia.app.data.CruiseStatusDto
import cn.galnevia.app.data.CruiseUpsellDto

/** 路况弹层的内容描述。 */
data class CruiseSheetContent(
    val kind: CruiseSheetKind,
    /** 顶部标签。 */
    val tag: String,
    val title: String,
    val lines: List<String>,
    /** 仅 CONSENT 有；UPSELL 为 null。 */
    val promise: String?,
    val primary: String,
    val cancel: String,
    /** CONSENT 开启中。 */
    val busy: Boolean = false,
) {
    companion object {
        /**
         * Tag falls back twice: the upsell tag, then the row tag if it is not blank, then fixed
         * text; e.g. a blank upsell tag and row tag "  " give the fixed text.
         */
        fun upsell(st: CruiseStatusDto?): CruiseSheetContent {
            val u = st?.upsell ?: CruiseUpsellDto()
            return CruiseSheetContent(
                kind = CruiseSheetKind.UPSELL,
                tag = u.tag.ifBlank { st?.row?.tag?.takeIf { it.isNotBlank() } ?: "年费 / 终身会员特权" },
                title = u.title.ifBlank { "前方路况" },
                lines = u.lines.ifEmpty { CruiseCopy.UPSELL_LINES },
                promise = null,
                primary = u.cta.ifBlank { "开通年费或终身会员" },
                cancel = u.cancel.ifBlank { "取消" },
            )
        }

        fun consent(st: CruiseStatusDto?, busy: Boolean): CruiseSheetContent {
            val c = st?.consent ?: CruiseConsentTextDto()
            return CruiseSheetContent(
                kind = CruiseSheetKind.CONSENT,
                tag = c.tag.ifBlank { "年费 / 终身会员特权" },
                title = c.title.ifBlank { "开启前方路况" },
                lines = c.lines.ifEmpty { CruiseCopy.CONSENT_LINES },
                promise = c.promise.ifBlank {
                    "开启后,记录骑行时的实时位置将提供给合作地图服务商,用于前方路况提醒;出发地附近不提供,我们不保存这些位置。可随时在此关闭。"
                },
                primary = c.accept.ifBlank { "同意并开启" },
                cancel = c.cancel.ifBlank { "取消" },
                busy = busy,
            )
        }
    }
}
