package cn.galnevia.app.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.data.SessionGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MeViewModel : ViewModel() {
    private val _state = MutableStateFlow(MeState())
    val state: StateFlow<MeState> = _state.asStateFlow()
    /**
     * Account whose data _state holds; null while logged out, so the first signed-in refresh
     * always starts from an empty state.
     */
    private var loadedAccount: String? = null
    private var loadJob: Job? = null

    fun refresh() {
        // Logged out: show an empty state, yet membership is still refreshed.
        if (!ProfileStore.isLoggedIn()) {
            loadedAccount = null
            loadJob?.cancel()
            _state.value = MeState()
            viewModelScope.launch { MembershipStore.refresh() }
            return
        }
        val accountId = ProfileStore.accountId
        // A different rider signed in on this device — drop the previous rider's
        // stats and flags so they can't bleed into the new account, then reload.
        if (accountId != loadedAccount) {
            loadJob?.cancel()
            _state.value = MeState()
            loadedAccount = accountId
        }
        // Each request is wrapped in runCatching, so a failure skips only its own field and leaves
        // the other fields' current values in place.
        loadJob = viewModelScope.launch {
            MembershipStore.refresh()
            // While banned, re-check the ban from the server so a lifted ban is reflected on this tab too.
            if (SessionGate.banned) {
                runCatching { Api.service.me() }.getOrNull()?.let { SessionGate.applyBanned(it.banned) }
            }
            RiderStats.fetchStats()
            // Load the footprint on its own, only overwriting showing data on success.
            runCatching { Api.service.footprint() }.getOrNull()?.let { f ->
                _state.value = _state.value.copy(footprint = f)
            }
            val firstRidesLoad = FirstRideGroupRules.load(runCatching { Api.service.myFirstRides() })
            // A failed load keeps the previous badge count instead of resetting it to zero.
            if (firstRidesLoad !is FirstRidesLoad.Failed) {
                _state.value = _state.value.copy(firstRideCount = FirstRideGroupRules.badgeCount(firstRidesLoad))
            }
            runCatching { Api.service.notifications().unread }.getOrNull()?.let { unread ->
                _state.value = _state.value.copy(unread = unread)
            }
        }
    }
}
