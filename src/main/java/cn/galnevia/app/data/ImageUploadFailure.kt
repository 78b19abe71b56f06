package cn.galnevia.app.data

/** 图片上传失败分类: [isNetwork] = 连接层失败 */
class ImageUploadFailure(
    val text: String,
    val retryable: Boolean,
    val needLogin: Boolean = false,
    /** 业务码(与 [needLogin] 正交). [QR_NOT_WECHAT_CODE] = 非微信扫码.
     *  null = 通用失败. */
    val code: String? = null,
    val isNetwork: Boolean = false,
    /** 后端 HTTP 状态码; null = 非 HTTP 失败. */
    val status: Int? = null,
) : Exception(text) {
    /** 业务码是否为非微信扫码 */
    fun isQRNotWechat(): Boolean = code == QR_NOT_WECHAT_CODE

    /**
     * isQRNotWechat compares code to this value exactly, so any other string or null gives false.
     */
    companion object {
        /** 非微信扫码业务码 */
        const val QR_NOT_WECHAT_CODE = "qr_not_wechat"
    }
}
