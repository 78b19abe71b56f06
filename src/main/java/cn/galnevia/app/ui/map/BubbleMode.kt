package cn.galnevia.app.ui.map

/** 泡泡状态: 准备中 / 进行中 / 取消。 */
enum class BubbleMode { PREPARING, LIVE, CANCEL }
