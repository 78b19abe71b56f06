/*
 * Start-up prompt button actions; both settings actions share one title.
 */
package cn.galnevia.app.ui.map

/** 出闸按钮动作及其标题。 */
enum class StartFixAction(val title: String) {
    GRANT("去授权"),
    SETTINGS_APP("去设置"),
    SETTINGS_LOCATION("去设置"),
    RETRY("重试"),
}
