/*
 * Names why preparing a picked image failed, each with its hint text.
 */
package cn.galnevia.app.data

/** 选图准备失败的归因及其提示文案。 */
enum class ImagePrepFailure(val text: String) {
    UNREADABLE("这张图读不出来,换一张试试"),
    TOO_LARGE("图片太大,换一张试试")
}
