package cn.galnevia.app.ui.createroute

// 创建路线的模式：自定义或按地区。
enum class CreateMode(val label: String) { custom("自定义"), byRegion("按地区") }
