package cn.galnevia.app.diag

/** 功能事件上传包的设备信息(见 [DiagCore.body])。 */
data class Meta(val os: String, val model: String, val build: String)
