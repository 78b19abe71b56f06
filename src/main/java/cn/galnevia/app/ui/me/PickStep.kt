/*
 * Steps of the vehicle picking flow, each carrying its displayed title.
 */
package cn.galnevia.app.ui.me

/** 车型选择流程步骤 */
enum class PickStep(val title: String) {
    Brand("选品牌"),
    Category("选类别"),
    Model("选车型"),
    Confirm("确认车辆"),
    Manual("自己填"),
}
