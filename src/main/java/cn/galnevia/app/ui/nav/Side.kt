package cn.galnevia.app.ui.nav

/** 侧边 Sheet 类型 */
internal enum class Side { NONE, MEMBERSHIP, ACCOUNT, STATUS, STATUS_LOGIN }
