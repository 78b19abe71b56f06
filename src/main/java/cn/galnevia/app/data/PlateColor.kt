/*
 * Lists the two plate background colours, yellow and blue.
 */
package cn.galnevia.app.data

/** 车牌底色 */
enum class PlateColor {
    YELLOW,
    BLUE,
}
