/*
 * Chooses what the footprint screen shows inside a pull-to-refresh box, based on three shared
 * Compose state holders: loading, error and fp. The retry action launches loadFootprint in the
 * held coroutine scope and hands it those same holders. A row's cancel action does not call the
 * API. It only stores that route in pendingCancel for the caller to act on. A route tap is
 * forwarded as its routeId through onRoute.
 */
package cn.galnevia.app.ui.me

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Footprint
import cn.galnevia.app.data.FootprintRoute
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.SectionLabel
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 拉取刷新下的内容分发：加载中居中进度圈、有错误且无足迹数据时显示 [ErrorState] 重试，否则渲染足迹主体。
 */
internal class FootprintPullToRefreshContent(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<ApiFailure?>,
    private val fp: MutableState<Footprint?>,
    private val onRoute: (String) -> Unit,
    private val pendingCancel: MutableState<FootprintRoute?>,
) {
    @Composable
    fun BoxScope.Content() {
        // The branch order matters. Loading takes priority, so during a reload the spinner hides
        // existing data. An error fills the screen only when there is no footprint; otherwise the
        // stale data stays visible. When nothing is loading, nothing has failed and there is no
        // data, nothing renders.
        when {
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppColors.brand)
            }

            error.value != null && fp.value == null -> ErrorState(
                failure = error.value!!,
                retryEnabled = true,
                onRetry = { scope.launch { loadFootprint(fp, loading, error, ctx) } },
            )

            fp.value != null -> {
                // The state is read once so that every card below gets the same snapshot.
                val f = fp.value!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .wtMaxContentWidth(640.dp)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    StatsCard(f)
                    LevelRow()

                    ProvincesCard(f)
                    CitiesCard(f)

                    SectionLabel(Icons.Filled.Place, "打卡足迹")
                    // With no routes, the stats and region cards still render above. Only the list
                    // is replaced by a hint.
                    if (f.routes.isEmpty()) {
                        Text(
                            "还没有打卡记录 —— 在路线详情点「打卡」即可记录",
                            color = AppColors.sub,
                            fontSize = 12.sp,
                        )
                    } else {
                        // Each row's cancel action captures its own route, so the value held in
                        // pendingCancel identifies exactly which check-in to cancel.
                        f.routes.forEach { route ->
                            FootprintRow(
                                route = route,
                                onClick = { onRoute(route.routeId) },
                                onCancel = { pendingCancel.value = route },
                            )
                        }
                    }
                    // This adds extra space after the last item, on top of the 12 dp spacing
                    // between children.
                    Spacer(Modifier.size(8.dp))
                }
            }
        }
    }
}
