/*
 * Drives the discover screen's route list by exposing a StateFlow of DiscoverState plus a
 * conflated channel of fallback hints, and turning region picks, filter application, reset,
 * refresh and resume into calls to load. load cancels any in-flight load and bumps a generation
 * counter. When needed it locates the device to get a projection center, falls back to hot sort
 * with a hint if no in-country fix is found, then fetches page 1 and settles the query. loadMore
 * reuses the request, filters and center stored by the last successful load, and drops its result
 * if generation changed while it ran. start supplies the application context that location lookups
 * depend on.
 */
package cn.galnevia.app.ui.discover

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ChinaBBox
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.Region
import cn.galnevia.app.data.SearchResponse
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.map.hasLocationPermission

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 发现页状态机：只有「应用」才出手（applyFilters，真正出请求），选区域/重置也走 load；
 * 下拉刷新 = refresh() 按当前条件重拉；重置回默认。
 *
 * 「离我最近」：needLocate 判断 → 本机定位 → 在境按距离排；出境或拿不到位置
 * ⟹ 降为「复刻最多」继续，并给 hint。
 */
class DiscoverViewModel : ViewModel() {

    /**
     * Starts as loading with firstPending, so the screen shows a skeleton until start's first load
     * finishes.
     */
    private val _state = MutableStateFlow(DiscoverState(loading = true, firstPending = true))
    val state: StateFlow<DiscoverState> = _state.asStateFlow()

    /** 「离你近」降级时的 hint（出境 / 定位不到 / 未开定位），只保留最新一条。 */
    private val _nearHints = Channel<String>(Channel.CONFLATED)
    /**
     * Being conflated, an uncollected hint is replaced by the newer one, and receiveAsFlow hands
     * each hint to a single collector.
     */
    val nearHints: Flow<String> = _nearHints.receiveAsFlow()

    private var app: Context? = null
    private var started = false
    private var generation = 0          // 每次 load 递增，翻页中旧代的结果丢弃
    /**
     * The last page merged into routes; load resets it to 1, and only a same-generation loadMore
     * success increments it.
     */
    private var page = 1
    private val pageSize = 20
    private var lastPermission: Boolean? = null   // 只在定位权限变化边沿反应
    private var loadJob: Job? = null              // load 单飞：新的 load 取消旧的
    private var center: AiPlanPt? = null          // 「离你近」的投影中心（origin 搜索带上）
    private var originJudged = false              // 投影中心是否已判过（判过后再定位要新鲜位置）
    /**
     * listRequest, listFilters and listCenter record what page 1 was fetched with, so later pages
     * match it even after the query changes, and the next load compares against them to detect a
     * new batch.
     */
    private var listRequest: DiscoverRequest? = null   // 当前列表的请求令牌
    private var listFilters: DiscoverFilterSet = DiscoverFilterSet()
    private var listCenter: AiPlanPt? = null
    private var scrollTopPending = false          // 列表换批：Screen 消费后滚顶（防新结果从老位置接）

    /** 直接灌入状态，跳过 start。 */
    internal fun fixture(s: DiscoverState) {
        // Marking started keeps a later start from loading over the injected state and lets
        // getTrustworthyTotal report it.
        started = true
        _state.value = s
    }

    /** 查询抽屉预览「共N条」：草案→请求→search(size=1) 取 total；
     *  失败回 null，协程取消重抛。 */
    suspend fun previewTotal(draft: DiscoverFilterSet): Int? {
        // Swaps the draft filters into the current query and builds a request from that; it only
        // uses whatever center already exists and never locates.
        val req = _state.value.query.copy(filters = draft).request(center != null)
        return try {
            search(req, draft, center, page = 1, size = 1).total
        } catch (e: CancellationException) {
            throw e                                     // 协程取消不吞
        } catch (e: Exception) {
            null
        }
    }

    /** 当前列表的 total 仅在已启动、不在加载、无错误且列表拉回过时可信；否则回 null。 */
    fun getTrustworthyTotal(): Int? {
        val s = _state.value
        // listRequest stays null until some load has succeeded.
        if (!started || s.loading || s.error != null || listRequest == null) return null
        return s.total
    }

    // — 生命周期 —

    fun start(ctx: Context) {
        if (started) return     // 已起过：不重拉
        started = true
        val appCtx = ctx.applicationContext
        app = appCtx
        // Recorded as the baseline so onResumed reacts only when permission actually flips.
        lastPermission = hasLocationPermission(appCtx)
        load(rejudge = true)
    }

    /** 入口唤醒（进屏/切回）：定位权限变了、查询仍是默认、且本地块与权限不符时，重判投影中心重拉。 */
    fun onResumed(ctx: Context) {
        // Before start runs this is null, so resuming does nothing.
        val prev = lastPermission ?: return
        val now = hasLocationPermission(ctx)
        lastPermission = now
        if (prev == now) return
        val query = _state.value.query
        if (!query.isDefault) return
        // Reloads only on a mismatch, e.g. permission just granted while a default query shows no
        // local block, or revoked while one is still shown.
        if (now) {
            if (query.local != null) return
        } else {
            if (query.local == null) return
        }
        load(rejudge = true)
    }

    /** 切区域 = 查询重发。 */
    fun setRegion(r: Region?) {
        // Goes through load without rejudge, so the existing center is reused.
        _state.value = _state.value.copy(
            query = _state.value.query.pickRegion(r),
        )
        load()
    }

    /** 应用 = 唯一出手点：筛选条件变即整轮重拉；仅非 near → near 时重判投影中心。 */
    fun applyFilters(f: DiscoverFilterSet) {
        val wasNear = _state.value.query.filters.sort == RouteSort.near
        _state.value = _state.value.copy(query = _state.value.query.copy(filters = f))
        // Locating again only on the switch into near; near to near with a new distance reuses the
        // center.
        load(rejudge = f.sort == RouteSort.near && !wasNear)
    }

    /** 「离你近」入口 = 预置「离你近」到筛选并立即应用。 */
    fun pickNear() = applyFilters(_state.value.query.filters.copy(sort = RouteSort.near))

    /** 下拉刷新：按当前已应用的条件重拉（重判投影中心），从首页来。 */
    fun refresh() = load(rejudge = true)

    /** 重置：查询回默认后重拉；还没有投影中心时才重判。 */
    fun reset() {
        _state.value = _state.value.copy(query = _state.value.query.reset())
        // With a center already known, reset keeps it instead of locating again.
        load(rejudge = center == null)
    }

    /**
     * One-shot flag: true once after a batch change, then false until the next change.
     */
    fun takeScrollToTop(): Boolean {
        val p = scrollTopPending
        scrollTopPending = false
        return p
    }

    // — 加载 —

    /**
     * @param rejudge 重判投影中心（按 needLocate）；false ⟹ 复用已有结论。
     */
    fun load(rejudge: Boolean = false) {
        // The cancelled job gets a CancellationException, which its catch rethrows, so it writes
        // neither results nor an error.
        loadJob?.cancel()   // 单飞：新的 load 取消飞行中的旧 load
        generation++
        page = 1
        val snapshot = _state.value
        // Clears any earlier error while keeping the shown routes; the snapshot taken before this
        // drives the sort and origin decisions.
        _state.value = snapshot.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            try {
                val locallyScored = snapshot.query.filters.sort == RouteSort.near
                val wantsOrigin = snapshot.query.wantsOrigin
                val needLocate = DiscoverQuery.needLocate(
                    wantsOrigin,
                    locallyScored,
                    rejudge,
                    center != null,
                    originJudged,
                )
                // 投影中心仅 wantsOrigin 时有意义：OFF ⟹ 丢弃中心
                if (rejudge && !wantsOrigin) {
                    // Origin is off, so the stale center and judgement are dropped and the next
                    // near sort locates again.
                    center = null
                    originJudged = false
                }
                if (needLocate) {
                    // The first lookup is fresh=false (a timed single fix); after that,
                    // originJudged makes it demand a fix no older than NEAR_FIX_FRESH_MS.
                    val fix = nearFix(originJudged)
                    // Set even when no point came back, so the next lookup asks for a fresh fix.
                    originJudged = true
                    center = fix.pt
                    // 「离你近」拿不到点 ⟹ 降为「复刻最多」+ hint 给原因
                    if (fix.pt == null && locallyScored) {
                        // Reads the live state, not the snapshot, so only the sort is changed to
                        // hot.
                        val cur = _state.value.query
                        _state.value = _state.value.copy(
                            query = cur.copy(
                                filters = cur.filters.copy(sort = RouteSort.hot),
                            ),
                        )
                        // Checked at fallback time to pick the message; abroad wins over the
                        // permission check.
                        val permitted = app?.let { hasLocationPermission(it) } == true
                        _nearHints.trySend(
                            when {
                                fix.abroad -> "你现在不在国内,先按复刻最多排"
                                permitted -> "暂时没定到你的位置,先按复刻最多排"
                                else -> "开启定位后可按离你最近排序"
                            },
                        )
                    }
                }
                val c = center
                val s = _state.value
                // Rebuilt from the current state so a fallback to hot above is what gets searched.
                val rawRequest = s.query.request(c != null)
                val body = search(rawRequest, s.query.filters, c, page = 1, pageSize)
                val entitled = rawRequest
                val local = body.localBlock
                // 请求或筛选变了 = 列表换批 ⟹ 滚顶 + listEpoch 递增
                val batchChanged = entitled != listRequest ||
                    s.query.filters != listFilters
                // Only a changed request or changed filters count as a new batch; a refresh with
                // identical inputs keeps the scroll position and listEpoch.
                if (batchChanged) scrollTopPending = true
                listRequest = entitled
                listFilters = s.query.filters
                listCenter = c
                // Re-read after the suspending search so the write starts from current state.
                val latest = _state.value
                // Routes are de-duplicated by id. layered needs both a layered request and a local
                // block in the response. hasMore example: 20 items with total 45 gives 1*20 < 45,
                // so true.
                _state.value = latest.copy(
                    loading = false,
                    firstPending = false,
                    routes = body.items.distinctBy { it.id },
                    error = null,
                    query = latest.query.settle(entitled, local),
                    layered = entitled.layered && local != null,
                    total = body.total,
                    hasMore = hasMoreAfter(1, body.items.size, body.total),
                    loadMoreFailed = false,
                    listEpoch = if (batchChanged) latest.listEpoch + 1 else latest.listEpoch,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 错误可见：骨架→真错误
                _state.value = _state.value.copy(
                    loading = false,
                    firstPending = false,
                    error = apiFailure(e, "加载失败"),
                    hasMore = false,
                )
            }
        }
    }

    /**
     * 拿「离你近」用的位置：fresh 时要 NEAR_FIX_FRESH_MS 内的定位，否则限时 START_FIX_TIMEOUT_MS 定一次；
     * 都拿不到再用 LastFix 缓存；仍没有 ⟹ pt=null。位置不在国内 ⟹ pt=null + abroad。
     */
    private suspend fun nearFix(fresh: Boolean): NearFix {
        // Without a context from start there is nothing to locate with.
        val app = app ?: return NearFix(null)
        val pt = if (fresh) {
            LastFix.locateOnce(app, maxAgeMs = NEAR_FIX_FRESH_MS)
        } else {
            LastFix.locateOnce(app, timeoutMs = START_FIX_TIMEOUT_MS)
        } ?: LastFix.fresh() ?: return NearFix(null)
        // A fix outside ChinaBBox yields no point but sets abroad, which selects the
        // out-of-country hint.
        if (!ChinaBBox.contains(pt.lat, pt.lon)) return NearFix(null, abroad = true)
        return NearFix(pt)
    }

    /** 一次路线搜索（代际/定位由调用处处理）。 */
    private suspend fun search(
        req: DiscoverRequest,
        f: DiscoverFilterSet,
        c: AiPlanPt?,
        page: Int,
        size: Int,
    ): SearchResponse =
        Api.service.searchRoutes(
            regionId = req.regionId,
            travelMode = "moto",
            vehicleType = f.vehicle,
            distanceMinM = f.distance.minM,
            distanceMaxM = f.distance.maxM,
            durationMaxS = f.duration.maxS,
            difficulty = f.difficulty?.name,
            sort = req.sort,
            // useOrigin 且有中心才带坐标
            lat = if (req.useOrigin) c?.lat else null,
            lon = if (req.useOrigin) c?.lon else null,
            curvy = if (f.curvy) "1" else null,
            surface = f.surface.param,
            page = page,
            pageSize = size,
        )

    /**
     * 「后面还有页吗」：本页满页，且 total 未知（≤0）或已加载数仍小于 total。
     */
    private fun hasMoreAfter(loadedPage: Int, pageItems: Int, total: Int): Boolean =
        pageItems >= pageSize && (total <= 0 || loadedPage * pageSize < total)

    /** 增量拉下一页（id 去重合并，防 LazyColumn 重复 key）。
     *  失败 ⟹ loadMoreFailed 停下，等显式重试；已被新的 load 取代 ⟹ 结果丢弃。 */
    fun loadMore() {
        val s = _state.value
        val req = listRequest ?: return
        // Skips when page 1 is loading, a page is in flight, no more is available, or a failure
        // awaits retry.
        if (s.loading || s.loadingMore || !s.canLoadMore || s.loadMoreFailed) return
        val g = generation
        // Set before launching so a second call in the same frame is rejected by the guard above.
        _state.value = s.copy(loadingMore = true)      // 先占坑再起协程（防双触发）
        viewModelScope.launch {
            try {
                // Uses the stored list snapshot, not the live query, so the next page continues
                // the same list.
                val body = search(req, listFilters, listCenter, page + 1, pageSize)
                // A newer load has reset page and routes; merging this page would mix batches.
                if (g != generation) {                 // 已被新的 load 取代：只归位，不写结果
                    _state.value = _state.value.copy(loadingMore = false)
                    return@launch
                }
                // Example: after page 2 returns 20 items with total 45, 2*20 < 45 keeps hasMore; a
                // page 3 of 5 items is not full, so hasMore becomes false.
                page++
                val current = _state.value
                val newcomers = body.items.filter { item ->
                    current.routes.none { it.id == item.id }
                }
                _state.value = current.copy(
                    // total 用本页新数据刷新
                    routes = current.routes + newcomers,
                    loadingMore = false,
                    total = body.total,
                    hasMore = hasMoreAfter(page, body.items.size, body.total),
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not recorded as a load-more failure.
                throw e
            } catch (e: Exception) {
                // 同代失败 ⟹ 停下等重试；已被取代 ⟹ 只归位
                if (g == generation) _state.value =
                    _state.value.copy(loadingMore = false, loadMoreFailed = true)
                else _state.value = _state.value.copy(loadingMore = false)
            }
        }
    }

    /** 显式重试：清掉失败标记后再拉下一页。 */
    fun retryLoadMore() {
        // Acts only after a flagged failure.
        if (!_state.value.loadMoreFailed) return
        _state.value = _state.value.copy(loadMoreFailed = false)
        // loadMore's guard rejects while loadMoreFailed is set, hence the flag is cleared first.
        loadMore()
    }

    /**
     * abroad is true only when a fix was found but lies outside ChinaBBox.
     */
    private class NearFix(val pt: AiPlanPt?, val abroad: Boolean = false)

    private companion object {
        /**
         * Maximum age of a reused fix once the origin has been judged, and the timeout of the
         * first single fix.
         */
        const val NEAR_FIX_FRESH_MS = 60_000L
        const val START_FIX_TIMEOUT_MS = 4_000L
    }
}
