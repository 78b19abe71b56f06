package cn.galnevia.app.ui.map

/** 点显模式：气泡 ↔ 聚类。 */
enum class HomeMapMode { BUBBLES, CLUSTER }
