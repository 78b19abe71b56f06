/*
 * Enumerates the route vibe choices, each with a display label, a stored key and a highway flag.
 */
package cn.galnevia.app.ui.createroute

/**
 * label 为显示用中文；key 为固定枚举值；
 * avoidsHighway=true 的档避开高速，大路优先(road_major) 档不避。
 */
enum class AIVibe(val label: String, val key: String, val avoidsHighway: Boolean) {
    casual("遛弯", "casual", true),
    greenway("绿道", "greenway", true),
    lake("湖景", "lake", true),
    town("古镇", "town", true),
    twisty("盘山", "twisty", true),
    pass("垭口", "pass", true),
    /**
     * Like road_minor below, its key differs from the constant name; it is the only entry that
     * does not avoid highways.
     */
    roadMajor("大路优先", "road_major", false),
    roadMinor("小路优先", "road_minor", true),
}
