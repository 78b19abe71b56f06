/*
 * Pairs the bottom capsule's text with its tone; isOk is true only for OK.
 */
package cn.galnevia.app.ui.nav

/** 展示层：底部胶囊的文字与色调。 */
data class CapsuleLook(val text: String, val tone: CapsuleTone) {
    val isOk: Boolean get() = tone == CapsuleTone.OK
}
