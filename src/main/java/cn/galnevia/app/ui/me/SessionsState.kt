/*
 * Keeps Compose-observable session-list state and refreshes it through the injected io. Each load
 * bumps gen and captures io.token before awaiting io.sessions(). Its result or error is written
 * only if no later load began and the token is unchanged. Successes also go to
 * SessionGate.applySessions, which applyCanned also calls without a request; reset restores the
 * initial loading state.
 */
package cn.galnevia.app.ui.me

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.SessionsResult
import cn.galnevia.app.ui.common.readFailureReason

import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * 会话列表状态 + 刷新. 每次 [load] 递增代号, 只让最新一次且令牌未变的请求写回,
 * 丢弃过期结果 —— **绝不写入另一账号**。`internal` 成员 [applyCanned]/[reset]
 * 直接注入 / 还原状态。
 */
class SessionsState(private val io: AccountStatusIo = LiveAccountStatusIo) {
  /** null = 未加载 / 失败 */
  public var result: SessionsResult? by mutableStateOf(null); internal set
  public var loading: Boolean by mutableStateOf(true); internal set

  /** 非 null = 失败提示 (404: "当前服务端版本还不支持,请稍后再试") */
  public var error: String? by mutableStateOf(null); internal set

  /** [SessionsResult.others], 未加载时为 null */
  public val others: Int? get() = result?.others

  /** 计数文案 "n/max"; 会话数超过 max 时退化为裸数字, 未加载返空串 */
  public val countLabel: String
    get() = result?.let {
      // Example: 3 sessions with max 5 gives "3/5"; 6 sessions with max 5 gives "6".
      if (it.sessions.size > it.max) "${it.sessions.size}" else "${it.sessions.size}/${it.max}"
    }.orEmpty()

  public suspend fun load() {
    val current = ++gen
    val token = io.token
    loading = true; error = null
    try {
      val r = io.sessions()
      // A stale call writes nothing and leaves loading to the newer call.
      if (current == this.gen && io.token == token) { result = r; SessionGate.applySessions(r); loading = false }
    } catch (e: CancellationException) {
      // Only gen is checked here, so loading clears even after a token change; rethrowing keeps
      // cancellation propagating.
      if (current == this.gen) loading = false
      throw e
    } catch (e: Exception) {
      if (current == this.gen && io.token == token) {
        result = null
        error = if ((e as? HttpException)?.code() == 404) "当前服务端版本还不支持,请稍后再试"
                else readFailureReason(e)
        loading = false
      }
    }
  }

  /** 直接注入给定结果 (不发请求)。 */
  internal fun applyCanned(r: SessionsResult) {
    result = r; error = null; loading = false
    SessionGate.applySessions(r)
  }

  /** 还原为初始加载态。 */
  internal fun reset() {
    result = null; error = null; loading = true
  }

  private var gen = 0
}
