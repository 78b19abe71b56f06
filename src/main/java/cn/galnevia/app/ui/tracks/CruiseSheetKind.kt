package cn.galnevia.app.ui.tracks

/** 路况弹层的两种形态:升级引导 / 首次授权同意。 */
enum class CruiseSheetKind { UPSELL, CONSENT }
