package cn.galnevia.app.ui.rally

/** One colored fragment of the talkgroup header status line. */
data class HeaderSeg(val text: String, val tone: HeaderTone = HeaderTone.NORMAL)
