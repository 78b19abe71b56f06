/*
 * Two card kinds, each supplying the badge, call-to-action and share-text strings.
 */
package cn.galnevia.app.ui.share

enum class RideCardKind(val badge: String, val cta: String, val shareText: String) {
    RIDING("骑行中 · 这一刻", "用野径一起骑摩旅", "野径 · 骑行中的这一刻"),
    SAVED("骑行成绩", "用野径一起骑摩旅", "野径 · 骑行成绩"),
}
