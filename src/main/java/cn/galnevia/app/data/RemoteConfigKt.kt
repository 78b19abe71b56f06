/*
 * Holds fallback texts that call sites show when remote config cannot be fetched; JvmName fixes
 * the class name Java callers see.
 */
@file:JvmName("RemoteConfigKt")

package cn.galnevia.app.data

/** 远程配置取不到时调用点使用的兜底文案。 */
const val ME_ROUTES_EMPTY_FALLBACK: String =
    "还没有保存的路线。在「造路」里规划并保存后,会出现在这里。"

const val ME_FOOTPRINT_EMPTY_FALLBACK: String =
    "跑一段就开始积累 —— 去「造路」规划,或在地图上直接导航"

const val ME_ACHIEVEMENTS_SUB_FALLBACK: String =
    "打卡 · 点亮 · 里程 解锁勋章墙"

/** 地图审图号文案兜底。 */
const val MAP_APPROVAL_NOTICE_FALLBACK: String =
    "©2026 Baidu - GS(2025)4125号 - 甲测资字11111342 - 京ICP证030173号"
