package cn.galnevia.app.ui.rally

/**
 * Which fullscreen gate an intercom action raises. [DISCLOSURE] is shown before the microphone is
 * used; [DENIED] is the guidance after the microphone permission was refused, with a link to settings.
 */
enum class IntercomGateKind { DISCLOSURE, DENIED }
