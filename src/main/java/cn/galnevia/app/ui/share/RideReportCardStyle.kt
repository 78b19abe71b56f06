/*
 * Defines the share-card layouts, each with a persisted key and a display label. The companion
 * lists the styles offered per report kind, picks a default, and maps a stored key back to a
 * style.
 */
package cn.galnevia.app.ui.share

import cn.galnevia.app.data.RideReportKind

/**
 * 分享卡版式：年报有三款，日/周/月只有照片版与数据版。
 *   [key] 是持久化用的稳定键。
 */
enum class RideReportCardStyle(val key: String, val label: String) {
    ANNUAL("annual", "年报版"),
    PHOTO("photo", "照片版"),
    DATA("data", "纯数据版");

    companion object {
        fun styles(kind: RideReportKind): List<RideReportCardStyle> =
            if (kind == RideReportKind.YEAR) listOf(ANNUAL, PHOTO, DATA) else listOf(PHOTO, DATA)

        /** 年报默认"年报版"；日/周/月：有照片→照片版，无照片→数据版。 */
        fun defaultStyle(kind: RideReportKind, hasPhotos: Boolean): RideReportCardStyle = when {
            kind == RideReportKind.YEAR -> ANNUAL
            hasPhotos -> PHOTO
            else -> DATA
        }

        /**
         * A null or unrecognized key returns null.
         */
        fun of(key: String?): RideReportCardStyle? = entries.firstOrNull { it.key == key }
    }
}
