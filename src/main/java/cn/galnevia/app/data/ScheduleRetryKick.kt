package cn.galnevia.app.data

import kotlinx.coroutines.delay

// 等待 wait 毫秒后再踢一轮；cn/galnevia/app/data/CloudSync 的 scheduleRetry 用它。
suspend fun scheduleRetryKick(wait: Long) { delay(wait); CloudSync.kick("retry") }
