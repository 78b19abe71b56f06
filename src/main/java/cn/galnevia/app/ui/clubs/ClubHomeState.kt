/*
 * Holds the Compose-observable state of the club home page and the coroutine logic that fills it.
 * load fetches the city list first, then the same-province list and the signed-in user's clubs in
 * parallel, while groups, provinceGroup, isEmptyState and showsEmptyCreate are recomputed from
 * those lists on every read. applyCard, remove and handle patch every cached list in place without
 * a request, and setCity clears the old city's lists before reloading. Search runs apart from
 * load: keywordChanged keeps at most one debounced job, and endSearch cancels it and resets every
 * search field. A 404 from load or search turns the clubs switch off through RemoteConfig.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubCard
import cn.galnevia.app.data.ClubCity
import cn.galnevia.app.data.ClubEvent
import cn.galnevia.app.data.ClubGroup
import cn.galnevia.app.data.ClubGroups
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.ui.common.apiFailure

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 俱乐部页的内容状态盒。
 */
class ClubHomeState {
    // 看不到俱乐部时的过渡状态
    var landing by mutableStateOf<ClubLanding?>(null)
        private set

    /** 给请求失败用的提示状态。*/
    internal val notice = ClubNoticeState()

    /**
     * Each call makes a new ClubLanding, so a repeated notice still counts as a new transient for
     * takeLanding to hand out once.
     */
    fun land(notice: String? = null) { landing = ClubLanding(notice) }

    /** 吐出来并清掉，让旧瞬态不复活。 */
    fun takeLanding(): ClubLanding? = landing.also { landing = null }

    /**
     * Set to the manual pick at once by setCity, then replaced by load with the backend's city,
     * falling back to the manual pick.
     */
    var city by mutableStateOf<ClubCity?>(null)
        private set
    /**
     * Holds only cards whose myRole is not "none"; applyCard keeps that rule when a role changes.
     */
    var mine by mutableStateOf<List<ClubCard>>(emptyList())
        private set

    /** 本市列表。 */
    var local by mutableStateOf<List<ClubCard>>(emptyList())
        private set

    /** 同省列表——本省卡的来源。 */
    var nearby by mutableStateOf<List<ClubCard>>(emptyList())
        private set

    /** 用户所在省（本省卡的包含查询锚在这）。 */
    var province by mutableStateOf<ClubCity?>(null)
        private set

    /**
     * With loadedOnce, this lets showsEmptyCreate keep the empty state up during a reload after
     * the first fetch but hide it during the very first one.
     */
    var loading by mutableStateOf(false)
        private set

    /**
     * 真拉过一次（成不成功不论）。结构判空只在这之后才算数——没拉过时拿空
     * 内容判空 = 把「真没有」和「根本没查」混起来。
     */
    var loadedOnce by mutableStateOf(false)
        private set
    /**
     * Cleared at the start of each load and set only for a non-404 error while both mine and local
     * are empty.
     */
    var failure by mutableStateOf<String?>(null)
        private set

    // 搜索：按关键字查（点开才打，不进 load）。
    var searching by mutableStateOf(false)
    var keyword by mutableStateOf("")
        private set
    var results by mutableStateOf<List<ClubCard>>(emptyList())
        private set
    var searchLoading by mutableStateOf(false)
        private set

    /** 结果盖的哪个 q——给结果态带档名用（关键字中途改了，档得跟着结果走）。*/
    var searchedKeyword by mutableStateOf("")
        private set
    var searchFailure by mutableStateOf<String?>(null)
        private set
    /**
     * Only one pending search at a time: each keystroke cancels the previous job, and that
     * cancellation is what makes the delay a debounce.
     */
    private var searchJob: Job? = null

    /** 唯一判空真相：列表是纯投影（groups）必须和判空看一眼。*/
    val groups: List<ClubGroup> get() = ClubGroups.build(mine, local, nearby, city?.name, province?.name)
    val provinceGroup: ClubGroup? get() = ClubGroups.provinceGroup(mine, nearby, province?.name)
    /**
     * Only mine and local decide emptiness; a non-empty nearby list alone still counts as empty.
     */
    val isEmptyState: Boolean get() = ClubGroups.isEmpty(mine, local)

    /**
     * 空态 + 创建按钮的唯一开关：还没真正成形就不渲染。
     */
    val showsEmptyCreate: Boolean
        get() = !searching && (!loading || loadedOnce) && failure == null &&
                (city != null || mine.isNotEmpty()) && isEmptyState

    /** 按一张刚创建/改过的卡原位换掉全部缓存副本并同步 mine，不发请求。 */
    fun applyCard(card: ClubCard) {
        // Replaces by id and keeps order, e.g. mine [A, B] with an edited B' becomes [A, B'].
        fun fix(list: List<ClubCard>) = list.map { if (it.id == card.id) card else it }
        mine = fix(mine)
        local = fix(local)
        nearby = fix(nearby)
        results = fix(results)
        // mine 只列登录者自己是成员的(role 非 none)：出现就插到最前;
        // 自己退了(role 变 none 且本地有)：该从列表掉出去。
        val inMine = mine.any { it.id == card.id }
        // Example: a card whose role changed to a member role and is not yet in mine is put first;
        // one whose role became "none" is filtered out.
        if (card.myRole != "none" && !inMine) mine = listOf(card) + mine
        if (card.myRole == "none" && inMine) mine = mine.filter { it.id != card.id }
    }

    /**
     * Clears the id from all four lists; guide and city are left alone.
     */
    fun remove(id: String) {
        mine = mine.filter { it.id != id }
        local = local.filter { it.id != id }
        nearby = nearby.filter { it.id != id }
        results = results.filter { it.id != id }
    }

    /** 俱乐部事件的处理。 */
    suspend fun handle(event: ClubEvent, ctx: Context) = when (event) {
        // 局部回写就好，不清 city，不拉转圈
        is ClubEvent.Card -> applyCard(event.card)
        is ClubEvent.Removed -> remove(event.id)
        // 已经查过才重查
        is ClubEvent.Touched -> if (loadedOnce) load(ctx) else Unit
    }

    /** 用户在 picker 里手动选的城，盖过 GPS。*/
    private var manualCity: ClubCity? = null

    /**
     * Passing null clears manualCity, so the following load goes back to GPS coordinates.
     */
    suspend fun setCity(ctx: Context, c: ClubCity?) {
        manualCity = c
        city = c
        // 换城：旧数据（旧城/旧省）立刻清掉——结构判空必须活在新城结果上。
        local = emptyList()
        nearby = emptyList()
        province = null
        load(ctx)
    }

    var checkingMember by mutableStateOf(false)

    /**
     * 拉这页要的全部：本市 + 同省 + mine。
     */
    suspend fun load(ctx: Context) {
        // 开关关着就不发请求。
        if (!RemoteConfig.clubsEnabled) return
        loading = true
        failure = null
        // 未登录也要拉本市列表—— mine 单独判登录，不因没登录整页摁灭
        val api = ClubBackend.api
        try {
            // 手选了城就不取定位，否则带上 GPS 的 lat/lng。
            val g = if (manualCity != null) null else ClubLocation.current(ctx)
            // This local shadows the property, which is why the list is written through this.local
            // below.
            val local = api.list(
                cityRegionId = manualCity?.regionId,
                lat = g?.first, lon = g?.second,
                nearby = false, keyword = null, limit = 50,
            )
            // city 以后端回的为准，没有就用手选的。
            city = local.city ?: manualCity
            province = local.province
            this.local = local.items
            // 本省和 mine 并行拉，各自吃掉自己的异常，一个失败不连累另一个。
            // 本省只在 province 真命中时才派。
            val provinceCid = city?.regionId
            // The province request is sent only when the city call returned a province and the
            // resolved city has a regionId; it reuses that city regionId with nearby = true.
            val showsProvince = local.province != null
            coroutineScope {
                val nb = async {
                    if (provinceCid == null || !showsProvince) return@async emptyList<ClubCard>()
                    try { api.list(cityRegionId = provinceCid, lat = null, lon = null, nearby = true, keyword = null, limit = 20).items }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { emptyList<ClubCard>() }    // 只是锦上添花，不进错误分流
                }
                val mn = async {
                    if (!ProfileStore.isLoggedIn) return@async emptyList<ClubCard>()
                    try { api.mine() }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { emptyList<ClubCard>() }
                }
                // Each async swallows its own non-cancellation errors, so these awaits cannot fail
                // the coroutineScope and send load into the failure branch.
                nearby = nb.await()
                mine = mn.await()
            }
        } catch (e: CancellationException) {
            throw e   // 换城/重进打断了拉取，不是失败，别写进 failure 盖页
        } catch (e: Exception) {
            // Example: a 404 turns the feature off and leaves failure null; a 500 with cached mine
            // cards also leaves failure null, so the old content stays visible.
            val f = apiFailure(e, "没能加载俱乐部")
            if (f.status == HttpURLConnection.HTTP_NOT_FOUND) {
                // 404 = 后端路由不在了：追认关掉开关。只 404 关，别的错误不动它。
                RemoteConfig.markClubsOff()
            } else if (mine.isEmpty() && local.isEmpty()) {
                // 有缓存不进 failure：失败不清缓存，全屏 failure 会盖住已有内容。
                failure = f.message
            }
        } finally {
            // The finally block also runs on cancellation, so loadedOnce becomes true even when a
            // city change interrupts the fetch.
            loading = false
            loadedOnce = true
        }
    }

    var guide by mutableStateOf<ClubGuide?>(null)
        private set

    /**
     * 定位成了才引导；坐标只活在函数体里，不进状态。
     */
    suspend fun loadGuide(ctx: Context) {
        // 开关关了就是没这回事：把上一轮的 guide 也擦了。
        if (!RemoteConfig.clubsEnabled) { guide = null; return }
        // Always uses the live location and ignores manualCity; limit 3 only sizes the preview
        // items.
        val g = ClubLocation.current(ctx)
        if (g == null) { guide = null; return }   // 拿不到坐标就是没这回事
        val r = try {
            ClubBackend.api.list(cityRegionId = null, lat = g.first, lon = g.second, nearby = false, keyword = null, limit = 3)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val city = r?.city
        // Example: a reply with a city but total 0 gives a null guide, the same as a failed
        // request.
        guide = if (r != null && city != null && r.total > 0) ClubGuide(city.name, r.total, r.items) else null
    }

    /**
     * Only drops the guide; it does not stop a loadGuide call that is still running, which can set
     * it again.
     */
    fun clearGuide() { guide = null }

    fun keywordChanged(scope: CoroutineScope, value: String) {
        keyword = value
        searchJob?.cancel()
        val q = value.trim()
        // Whitespace-only input such as "  " clears results at once and sends no request.
        if (q.isEmpty()) {
            results = emptyList()
            searchedKeyword = ""
            searchLoading = false
            searchFailure = null
            return
        }
        // debounce：停顿 300ms 才打
        searchJob = scope.launch {
            // A keystroke within 300 ms cancels this delay, so searchLoading is never set for the
            // abandoned keyword.
            delay(300)
            searchLoading = true
            try {
                val response = ClubBackend.api.list(cityRegionId = null, lat = null, lon = null, nearby = false, keyword = q, limit = 50)
                // 回来时用户可能又改了——只收当前关键字的结果，免得串台
                if (q == keyword.trim()) {
                    results = response.items
                    searchedKeyword = q
                    searchFailure = null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val f = apiFailure(e, "没能加载俱乐部")
                // Like load, a 404 only turns the switch off and leaves searchFailure unset.
                if (f.status == HttpURLConnection.HTTP_NOT_FOUND) RemoteConfig.markClubsOff()
                else searchFailure = f.message
            } finally {
                // Also runs when the job is cancelled by the next keystroke; the new job sets it
                // back to true after its own delay.
                searchLoading = false
            }
        }
    }

    /**
     * Resets searching as well, unlike keywordChanged, which never sets or clears it.
     */
    fun endSearch() {
        searchJob?.cancel()
        searching = false; keyword = ""; results = emptyList(); searchedKeyword = ""; searchLoading = false; searchFailure = null
    }

    /**
     * 调试用：一次定好整页形态。
     */
    internal fun debugStage(
        city: ClubCity?, mine: List<ClubCard> = emptyList(), local: List<ClubCard> = emptyList(),
        nearby: List<ClubCard> = emptyList(), province: ClubCity? = null,
    ) {
        // Marks the page as loaded without a request, leaving loading and failure as they are, so
        // showsEmptyCreate can be tested at once.
        this.province = province
        this.city = city; this.mine = mine; this.local = local; this.nearby = nearby; loadedOnce = true
    }
}
