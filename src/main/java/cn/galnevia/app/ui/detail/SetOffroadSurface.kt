/*
 * Marks a route's surface as off-road through the API, then clears the saving flag, patches the
 * detail state and shows a toast. The request's result is captured as a Result so success and
 * failure follow one path after the call.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RouteSurface
import cn.galnevia.app.data.SetSurfaceBody
import cn.galnevia.app.ui.common.apiFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SetOffroadSurface(
    private val routeId: String,
    private val surfaceSaving: MutableState<Boolean>,
    private val ctx: Context,
    private val state: MutableState<DetailUi>,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        val outcome =
            try {
                Result.success(Api.service.setRouteSurface(routeId, SetSurfaceBody(RouteSurface.Offroad.api)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        // Cleared before the outcome is inspected, so it resets after both success and failure.
        setSurfaceSaving(surfaceSaving, false)
        outcome
            .onSuccess {
                // Only an Ok state is patched; if the screen shows another state, it is left alone
                // but the toast still appears.
                val ui = currentUi(state) as? DetailUi.Ok
                if (ui != null) {
                    // Uses the surface the server returned, falling back to the off-road value
                    // when the response has none.
                    setDetailUi(
                        state,
                        DetailUi.Ok(
                            ui.detail.copy(surface = it.surface ?: RouteSurface.Offroad.api),
                        ),
                    )
                }
                Toast.makeText(ctx, "已标为越野为主", Toast.LENGTH_SHORT).show()
            }.onFailure {
                // apiFailure turns the exception into a message, with the given text as the
                // fallback.
                Toast.makeText(ctx, apiFailure(it, "没能标为越野,请稍后再试").message, Toast.LENGTH_SHORT).show()
            }
    }
}

private fun setSurfaceSaving(
    state: MutableState<Boolean>,
    v: Boolean,
) {
    state.value = v
}

private fun currentUi(state: MutableState<DetailUi>): DetailUi = state.value

private fun setDetailUi(
    state: MutableState<DetailUi>,
    value: DetailUi,
) {
    state.value = value
}
