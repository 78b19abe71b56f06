/*
 * Defines the preset vehicle type options and the hint texts shown for sorting by nearest.
 */
package cn.galnevia.app.ui.discover

/** 车型预制选项 */
val VEHICLE_TYPES = listOf("仿赛", "ADV", "巡航", "街车", "踏板", "其它")

/** 按离你最近排序时的提示文案 */
const val NEAR_NEEDS_LOCATION_HINT = "开启定位后可按离你最近排序"
const val NEAR_NO_FIX_HINT = "暂时没定到你的位置,先按复刻最多排"     // 没有定位结果时
const val NEAR_ABROAD_HINT = "你现在不在国内,先按复刻最多排"          // 定位在国外时
