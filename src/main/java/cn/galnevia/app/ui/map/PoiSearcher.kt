/*
 * Runs keyword suggestion searches through the Baidu SuggestionSearch client and exposes the
 * outcome as Compose state (results, searching, errorText, explicitTerm, emptyQuery) for the map
 * UI. The public calls lead into doSearch, which handles empty keywords, a missing network and the
 * explicit-search guard, then asks the SuggestionLedger whether to send now, reuse a request
 * already on its way, or queue behind one. The SDK listener hands each reply to onResult, which
 * checks with the ledger again, may send a queued keyword, schedules one delayed retry on
 * PERMISSION_UNFINISHED, and otherwise filters suggestions into results. A timeout job and a retry
 * job, both launched on the given scope, share the inFlight flag and searching state with these
 * paths. After showFixture, search, searchExplicit and clear return at once.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.PoiTerm
import cn.galnevia.app.data.PoiTermPlan
import cn.galnevia.app.data.SuggestionLedger
import cn.galnevia.app.diag.DiagPoi

import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 关键字 sug 搜索:发送账本(单飞/排队)+ 超时兜底 + 鉴权未完成时自动重试一次。
 *
 *  无论本次 sug 是真发、单飞复用、排队、还是断网/发送失败,searching 都不会卡 true。
 */
class PoiSearcher(private val scope: CoroutineScope, private val appContext: Context) {

    /**
     * Only onResult fills this with a non-empty list; every other assignment resets it to empty.
     */
    var results by mutableStateOf<List<PoiSuggestion>>(emptyList()); private set
    /**
     * Set true in doSearch and by the auth retry; cleared by the timeout, a failed send, a handled
     * reply, clear, or the early exits of doSearch.
     */
    var searching by mutableStateOf(false); private set
    var errorText by mutableStateOf<String?>(null); private set
    /** 非空=关键字被判为需显式检索:存原词,联想不自动搜。 */
    var explicitTerm by mutableStateOf<String?>(null); private set
    /** 非空=最近一次搜出空结果的原词,与 errorText 同时设置。 */
    var emptyQuery by mutableStateOf<String?>(null); private set

    /**
     * One SDK client for the searcher's lifetime: its listener is set in init and it is released
     * in destroy.
     */
    private val search: SuggestionSearch = SuggestionSearch.newInstance()
    private var inFlight = false                 // 是否有已发出、正等待回调的请求
    private var retryJob: Job? = null
    private var timeoutJob: Job? = null
    /**
     * Trimmed keyword of the latest search that passed the guards; searchExplicit compares against
     * it, and queued sends and retries reuse it.
     */
    private var lastKeyword = ""
    /** sug 发送账本:决定本次请求立即发、复用在途的同词请求、还是排到在途请求之后。 */
    private val ledger = SuggestionLedger()
    /** 账本的作用域键,与关键字一起组成请求 token。 */
    var scopeKey = ""
    /** 上次检索是否跳过显式检索护栏;延迟重试时沿用。 */
    private var lastBypassGuard = false
    private var didRetryAuth = false             // 每个关键字最多因鉴权未完成自动重试 1 次
    /** 冻结后真实搜索不再覆盖展示用的状态。 */
    private var fixtureFrozen = false

    init {
        search.setOnGetSuggestionResultListener { res -> onResult(res) }
        // 预先准备搜索用的城市与坐标
        scope.launch { SearchLocationContext.prime(appContext) }
    }

    /** 冻结真实搜索,展示给定的状态。 */
    internal fun showFixture(f: PoiFixture) {
        // Jobs are cancelled first because a pending retry calls doSearch, which does not check
        // fixtureFrozen, and a pending timeout would overwrite the fixture's searching and
        // errorText.
        cancelJobs()
        results = emptyList()
        searching = f.searching
        errorText = f.errorText
        emptyQuery = f.emptyQuery
        explicitTerm = null
        inFlight = false
        ledger.clear()
        fixtureFrozen = true
    }

    /** [spoken]=true(语音输入)时跳过显式检索护栏。 */
    fun search(keyword: String, spoken: Boolean = false) {
        if (fixtureFrozen) return
        doSearch(keyword, isRetry = false, bypassGuard = spoken)
    }

    /** 回车显式检索:跳过 [doSearch] 里的显式检索护栏,其余与联想同源。
     *  同词正在搜索时不重发,以在飞的结果为准。 */
    fun searchExplicit(keyword: String) {
        if (fixtureFrozen) return
        // Comparing the trimmed text matches how lastKeyword is stored, so " park " is ignored
        // while a search for "park" is running.
        if (searching && keyword.trim() == lastKeyword) return
        doSearch(keyword, isRetry = false, bypassGuard = true)
    }

    /** 清空结果与状态。 */
    fun clear() {
        if (fixtureFrozen) return
        cancelJobs()
        inFlight = false
        ledger.clear()
        results = emptyList(); errorText = null; emptyQuery = null; explicitTerm = null; searching = false
    }

    fun destroy() {
        cancelJobs()
        // runCatching keeps an exception from the SDK's destroy from escaping teardown.
        runCatching { search.destroy() }
    }

    /** 检索入口:空词清空、断网直接报错、显式检索词交给用户确认,其余按账本发送。 */
    private fun doSearch(keyword: String, isRetry: Boolean, bypassGuard: Boolean = lastBypassGuard) {
        // Trimming first makes whitespace-only input count as empty and clear everything. The
        // delayed retry omits bypassGuard and so inherits lastBypassGuard through the default
        // parameter.
        val kw = keyword.trim()
        if (kw.isEmpty()) { clear(); return }
        // 无网不发请求
        if (!NetworkState.hasAnyNetwork()) {
            // With inFlight false, a late reply from an earlier request is discarded at the
            // inFlight check in onResult instead of replacing this message.
            cancelJobs(); inFlight = false
            ledger.clear()
            results = emptyList(); searching = false
            errorText = "没有网络连接。搜索和算路需要联网。"
            DiagPoi.noNetwork()
            explicitTerm = null; emptyQuery = null; return
        }
        // 判为显式检索的词不发 sug,交由用户确认
        if (!bypassGuard && PoiTerm.plan(kw) == PoiTermPlan.EXPLICIT) {
            cancelJobs(); inFlight = false
            ledger.clear()
            results = emptyList(); searching = false
            errorText = null; emptyQuery = null
            // The UI shows this word for confirmation; searchExplicit or a spoken search then
            // passes bypassGuard and skips this branch.
            explicitTerm = kw
            return
        }
        lastKeyword = kw
        lastBypassGuard = bypassGuard
        if (!isRetry) didRetryAuth = false        // 新关键字 = 新一轮鉴权重试预算
        searching = true; errorText = null; explicitTerm = null; emptyQuery = null
        // The timeout starts before the ledger decides, so COVERED and LATER, which send nothing
        // here, still end with searching cleared after 13 seconds if no reply is handled.
        startTimeout()
        // 新搜索取消任何待发的重试
        if (!isRetry) { retryJob?.cancel(); retryJob = null }
        // The token pairs scopeKey with the trimmed keyword, so the same word under another
        // scopeKey is a different request to the ledger.
        when (ledger.want(SuggestionLedger.token(scopeKey, kw))) {
            SuggestionLedger.Send.NOW -> dispatch(kw, isRetry)
            SuggestionLedger.Send.COVERED -> { inFlight = true; Log.i("galnevia", "sug 同词已在路上,不重发") }
            // Nothing is sent here; onResult sends later when the ledger reports a queued request,
            // using whatever lastKeyword is at that moment.
            SuggestionLedger.Send.LATER -> Log.i("galnevia", "sug 路上还有一个请求,排到它回来之后")
        }
    }

    /** 真正发出 sug 请求。日志只记关键字长度,不记原词。
     *  发送失败时 onResult 不会回调,需在此清 searching 并给出错误。 */
    private fun dispatch(kw: String, isRetry: Boolean) {
        // The city falls back to 北京市 when the prepared city name is null or blank, and the
        // coordinate is added only when one has been prepared.
        val opt = SuggestionSearchOption().keyword(kw).city(SearchLocationContext.cityName?.takeIf { it.isNotBlank() } ?: "北京市").citylimit(false).also { option ->
            SearchLocationContext.coordinate?.let { option.location(it) }
        }
        // 请求抛异常也按没发出处理
        val sendOk = runCatching { search.requestSuggestion(opt) }
            .getOrDefault(false)
        // onResult only accepts a reply while inFlight is true, so a request the SDK refused can
        // never be completed by a stray reply.
        inFlight = sendOk
        if (sendOk) DiagPoi.begin() else DiagPoi.notSent()
        Log.i("galnevia", "sug 发起: sent=$sendOk kw=${kw.length}字 city=${if (opt.mCity.isNullOrBlank()) "-" else "有"} retry=$isRetry")
        // The ledger is told of the failure, and the timeout is stopped because no reply will come
        // to end the search.
        if (!sendOk) { ledger.sendFailed(); cancelJobs(); searching = false
            errorText = failText("搜索没能发出,请检查网络后重试") }
    }

    private fun onResult(res: SuggestionResult?) {
        val err = res?.error
        Log.i("galnevia", "sug 回调: err=$err 条数=${res?.allSuggestions?.size ?: -1}")
        // 账本先对号:不属于当前槽的回包作废;若有排队的请求则接着发
        val decision = ledger.answered()
        // When the ledger rejects the reply but reports a queued request, that request goes out
        // now with a fresh timeout and the current lastKeyword.
        if (!decision.accept) {
            Log.i("galnevia", "sug 回调作废: 回包不属于当前的槽 / 词")
            if (decision.next != null) { startTimeout(); dispatch(lastKeyword, isRetry = false) }
            return
        }
        if (!inFlight) { Log.i("galnevia", "sug 回调作废: 当前没有要等的检索"); return }
        // 鉴权未完成时 1.2 秒后自动重试一次
        if (err == SearchResult.ERRORNO.PERMISSION_UNFINISHED && !didRetryAuth && lastKeyword.isNotEmpty()) {
            // didRetryAuth is reset only for non-retry searches, so the retried search cannot
            // schedule another retry; a second PERMISSION_UNFINISHED falls through and shows the
            // reason text.
            didRetryAuth = true
            searching = true                  // 保持"搜索中",合并成一次搜索体验
            // Only the timeout stops here; doSearch restarts it when the retry runs, so the 1,200
            // ms wait does not count against the 13 seconds.
            timeoutJob?.cancel(); timeoutJob = null
            val kw = lastKeyword
            Log.i("galnevia", "sug 鉴权未完成,1.2s 后自动重试一次")
            retryJob?.cancel()
            retryJob = scope.launch { delay(1_200); doSearch(kw, isRetry = true) }
            return
        }

        // From here the reply is final: jobs stop and inFlight and searching clear before any
        // result or error is set.
        cancelJobs(); inFlight = false; searching = false
        DiagPoi.result(err)
        if (res == null) { results = emptyList(); errorText = failText("这次没搜出结果,请稍后再试"); return }
        if (err != SearchResult.ERRORNO.NO_ERROR) { results = emptyList(); errorText = failText(reason(err)); return }

        errorText = null
        val all = res.allSuggestions.orEmpty()
        if (all.isEmpty()) {
            results = emptyList()
            errorText = "没搜到这个地点,换个更常见的地名试试"
            emptyQuery = lastKeyword
            return
        }
        // 丢弃没有坐标或坐标无效(NaN/Inf/0,0)的联想条目
        val items = all.mapNotNull { s ->
            val pt = s.pt ?: return@mapNotNull null
            val lat = pt.latitude; val lon = pt.longitude
            // For example, a point at exactly 0.0,0.0 or with a NaN latitude is dropped, while
            // 0.0,116.4 is kept because only both parts being zero counts as invalid.
            if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN() || (lat == 0.0 && lon == 0.0)) return@mapNotNull null
            // A null key becomes an empty string, and the second value joins district then city
            // with a space, leaving out null or blank parts.
            PoiSuggestion(s.key.orEmpty(), listOfNotNull(s.district, s.city).filter { it.isNotBlank() }.joinToString(" "),
                lat, lon)
        }
        results = items
        // When every entry was dropped, the empty list gets the same emptyQuery treatment as a
        // reply with no suggestions; partial drops are only logged.
        if (items.isEmpty()) {
            errorText = "这几条结果都定不到具体位置,换个更具体的地名试试(比如带上城市或路名)"
            emptyQuery = lastKeyword
        }
        else if (items.size < all.size)
            Log.i("galnevia", "sug 丢弃无坐标条目 ${all.size - items.size}/${all.size}")
    }

    /** 13 秒内无回调 → 出错。 */
    private fun startTimeout() {
        timeoutJob?.cancel()
        // Acts only if searching is still true, so a reply handled in time leaves nothing to do;
        // the ledger is told of the timeout.
        timeoutJob = scope.launch { delay(13_000); if (searching) { searching = false; ledger.timedOut(); DiagPoi.timedOut(); errorText = failText("搜索超时,请检查网络后重试(人在境外可能搜不到国内地点)") } }
    }

    /** 断网时失败文案统一为无网提示。 */
    private fun failText(online: String): String =
        if (NetworkState.onlineNow()) online else "没有网络连接。搜索和算路需要联网。"

    /** 停超时计时并取消待发的重试。 */
    private fun cancelJobs() {
        // inFlight and the ledger are left untouched; callers reset them where needed.
        timeoutJob?.cancel(); timeoutJob = null
        retryJob?.cancel(); retryJob = null
    }

    private companion object {
        /** 百度错误码 → 用户可读的提示。 */
        fun reason(err: SearchResult.ERRORNO?): String = when (err) {
            // Only the listed codes get specific text; any other code, or null, gets the generic
            // fallback.
            SearchResult.ERRORNO.RESULT_NOT_FOUND -> "没搜到这个地名,换个更常见或更完整的名字试试"
            SearchResult.ERRORNO.NETWORK_ERROR -> "网络连接失败,请检查网络后重试"
            SearchResult.ERRORNO.NETWORK_TIME_OUT -> "网络超时,请稍后重试"
            SearchResult.ERRORNO.PERMISSION_UNFINISHED -> "正在准备地点搜索,过一两秒再试"
            SearchResult.ERRORNO.KEY_ERROR -> "地点搜索暂时用不了,请稍后再试"
            SearchResult.ERRORNO.AMBIGUOUS_KEYWORD -> "地点名称有歧义,请说得更具体些"
            SearchResult.ERRORNO.PARAMER_ERROR, SearchResult.ERRORNO.SEARCH_OPTION_ERROR -> "请先选一个城市,再搜地点"
            SearchResult.ERRORNO.SEARCH_SERVER_INTERNAL_ERROR -> "地点搜索暂时不稳定,请稍后再试"
            SearchResult.ERRORNO.REQUEST_ERROR -> "没能发出搜索,请检查网络后重试"
            SearchResult.ERRORNO.NO_ADVANCED_PERMISSION -> "目前只能搜国内的地点"
            SearchResult.ERRORNO.NO_DATA_FOR_LATLNG, SearchResult.ERRORNO.INVALID_DISTRICT_ID -> "该地区暂无数据覆盖"
            else -> "没搜到结果,请稍后再试"
        }

        /** 搜索超时(毫秒):13 秒内百度无回调即判超时。 */
        const val TIMEOUT_MS = 13_000L
    }
}
