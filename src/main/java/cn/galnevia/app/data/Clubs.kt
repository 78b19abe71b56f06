package cn.galnevia.app.data

import java.util.concurrent.CancellationException

/** 返回非空且不是当前账号的 uid，否则返回 null。 */
internal fun clubOther(uid: String?): String? =
    uid?.takeIf { it.isNotEmpty() && it != ProfileStore.accountId }

/** 不吞取消信号的容错执行：CancellationException 向上传播，其他异常返回 fallback。 */
internal inline fun <T> cancellableOr(fallback: T, block: () -> T): T =
    try { block() }
    catch (e: CancellationException) { throw e }
    catch (_: Exception) { fallback }
