package cn.galnevia.app.ui.nav

/** 展示层：底部胶囊的色调。 */
enum class CapsuleTone { OK, WARN, LEGACY_CAR }
