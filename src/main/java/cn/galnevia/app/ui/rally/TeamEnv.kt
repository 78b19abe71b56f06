package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.RallyMember

/**
 * 部门条 / tap 面板的「环境」注入口：
 * **谁上报多旧 · 慢/停住多久 · 位置**。
 */
class TeamEnv(
    val agoOf: (RallyMember) -> Int?,       // 距上次上报多久（s）
    val slowHeldSec: (String) -> Int,      // member 连续停在慢档下多久（s，0=没停住/恢复）
    val positionKm: (RallyMember) -> Double? // 位置（km）
)
