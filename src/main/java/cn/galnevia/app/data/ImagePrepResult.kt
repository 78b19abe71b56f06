/*
 * Outcome of image preparation: Ok carries a PreparedImage, Bad an ImagePrepFailure cause.
 */
package cn.galnevia.app.data

/** 选图准备结果:Ok 可上传;Bad 带失败归因。 */
sealed interface ImagePrepResult {
    data class Ok(val image: PreparedImage) : ImagePrepResult
    data class Bad(val why: ImagePrepFailure) : ImagePrepResult
}
