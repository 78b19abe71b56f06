package cn.galnevia.app.data

/** 替身插点(DI). prod = Http. */
object ImageUploadBackend {
    /**
     * This is mutable so a test double can replace the HTTP implementation.
     */
    var api: ImageUploadApi = ImageUploadHttp()
}
