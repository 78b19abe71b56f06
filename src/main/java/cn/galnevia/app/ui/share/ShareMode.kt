package cn.galnevia.app.ui.share

/**
 * 分享形态:CARD = 配图卡 / PHOTO = 照片。
 */
enum class ShareMode { CARD, PHOTO }
