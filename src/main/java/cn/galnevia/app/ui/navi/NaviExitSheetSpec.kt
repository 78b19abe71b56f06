package cn.galnevia.app.ui.navi

/**
 * 退出导航浮层的纯规格（纯 Kotlin、无 Android 类型）。
 */
internal object NaviExitSheetSpec {
  /** 遮罩透明度（0..1）。 */
  const val SCRIM_ALPHA = 0.55f

  /** 浮层圆角（dp）。 */
  const val CORNER_DP = 22

  /** 卡片距父底距（dp）。 */
  const val CARD_BOTTOM_DP = 18

  /** 横屏卡片最大宽（dp）。 */
  const val LAND_MAX_WIDTH_DP = 480

  /** 动作按钮高（dp），不低于 48dp 触控下限。 */
  const val BUTTON_H_DP = 52
}
