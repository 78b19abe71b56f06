/*
 * Suspending upload contract over JPEG bytes and a kind; uploadWithoutPhonePrompt delegates to
 * upload unless overridden.
 */
package cn.galnevia.app.data

/** 上传分发的替身点(test seam) */
interface ImageUploadApi {
    suspend fun upload(jpeg: ByteArray, kind: ImageUploadKind): UploadedImage

    /**
     * 不触发手机号引导的上传 —— 默认等同 upload。
     */
    suspend fun uploadWithoutPhonePrompt(jpeg: ByteArray, kind: ImageUploadKind): UploadedImage = upload(jpeg, kind)
}
