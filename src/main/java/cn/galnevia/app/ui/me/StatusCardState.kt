package cn.galnevia.app.ui.me

/** 状态卡四态: 检查中 · 失败 · 正常 · 封禁 */
enum class StatusCardState { CHECKING, FAILED, NORMAL, BANNED }
