/*
 * Builds the save flow's messages from image upload failures. The first retryable failure yields a
 * blocking message, while the first non-retryable one is picked out and then named in the saved or
 * nothing-to-save message.
 */
package cn.galnevia.app.data

/**
 * 保存时图片上传失败的提示文案
 */
object ClubSaveNotes {

    /**
     * 第一条可重试的失败给出的拦截提示 没有则返回 null
     */
    fun blockText(failures: List<ImageUploadFailure>): String? {
        // Only retryable failures block; non-retryable ones are ignored here.
        val f = failures.firstOrNull { it.retryable } ?: return null
        // Network failures get a generic retry hint; others show their own text.
        return if (f.isNetwork) "有图片没传成功,重试或换一张" else f.text
    }

    /**
     * 被拒绝图片的提示
     */
    fun rejectedText(f: ImageUploadFailure): String =
        if (f.isQRNotWechat()) "这张不是微信群二维码,没有上传" else f.text

    /** 第一条不可重试的失败 */
    fun rejected(failures: List<ImageUploadFailure>): ImageUploadFailure? =
        failures.firstOrNull { !it.retryable }

    /**
     * 保存成功后的提示 有被拒绝的图时补在末尾
     */
    fun savedText(queued: Boolean, rejected: ImageUploadFailure?): String {
        // A rejected image replaces the queued wording even when the save went to review.
        rejected?.let { return "其他修改已保存;${rejectedText(it)}" }
        return if (queued) "已提交,审核通过后生效" else "已保存"
    }

    /** 没有可保存的修改时的提示 有被拒绝的图时改说那张图 */
    fun nothingText(rejected: ImageUploadFailure?): String =
        rejected?.let { rejectedText(it) } ?: "没有需要保存的修改"
}
