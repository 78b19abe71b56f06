package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.MotoGateStore

// 在挂起块内调用摩托闸的 401 提示结算，返回其结果。
suspend fun insideGateSettle(store: MotoGateStore): Boolean = store.settle401Prompts()
