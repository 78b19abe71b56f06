package cn.galnevia.app.ui.map

// 首屏加载态词条。
internal const val HOME_LOADING_TEXT = "正在找路线"

// 定位中态词条。
internal const val HOME_LOCATING_TEXT = "正在定位,稍后为你推荐附近路线"
