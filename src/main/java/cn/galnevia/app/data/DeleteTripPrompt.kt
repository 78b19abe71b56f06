package cn.galnevia.app.data

/** 删除一趟的确认文案。 */
object DeleteTripPrompt {
    /** 正文:[base] 之后,有未存相册的照片时补一句它们会一起删除。 */
    fun body(base: String, unsaved: Int): String =
        if (unsaved > 0) "$base\n还有 $unsaved 张照片没存到相册,会一起删除。" else base
}
