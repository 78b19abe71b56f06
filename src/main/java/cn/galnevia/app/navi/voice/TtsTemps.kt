/*
 * Deletes files of segments marked temporary and resets their file and temp flag, leaving other
 * segments untouched.
 */
package cn.galnevia.app.navi.voice

/** TTS 临时文件清理。 */
internal object TtsTemps {
    fun drop(parts: List<TtsPart>) {
        for (part in parts) {
            if (part.temp) {
                part.file?.delete()
                part.file = null
                part.temp = false
            }
        }
    }
}
