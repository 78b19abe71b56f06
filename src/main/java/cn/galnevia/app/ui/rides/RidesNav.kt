/*
 * Keeps the rides tab's own back stack of RidesRoute entries and draws its top entry, with a
 * membership overlay that can sit above it. The stack is a saveable snapshot list that starts at
 * Home. pop and popClub drop a page's saved UI state from the SaveableStateHolder only once no
 * remaining entry shares its saveKey. Three deep-link inputs are handled by effects: a rally id is
 * pushed at once, while club and ride-detail ids wait, through deferDetail, until riding mode is
 * off, no rally link is pending and the link-opened rally is not on top. autoOpenedRideId ties
 * these steps together, and pop clears it.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.data.ClubEvents
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.ui.clubs.ClubHomeState
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtStackTransition
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 栈顶连续的俱乐部页数量。 */
fun clubPagesOnTop(stack: List<RidesRoute>): Int = stack.takeLastWhile { it.isClubPage }.size

/**
 * Reads and resets memberThenCreate before launching, so a second call finds false and can't push
 * ClubCreate twice. Only when the flag was set does it refresh membership, and it pushes
 * ClubCreate only if MembershipStore then reports paid.
 */
private fun closeMember(scope: CoroutineScope, showMember: MutableState<Boolean>, memberThenCreate: MutableState<Boolean>, stack: SnapshotStateList<RidesRoute>) {
    showMember.value = false
    val next = memberThenCreate.value
    memberThenCreate.value = false
    if (next) scope.launch { MembershipStore.refresh(); if (MembershipStore.isPaid()) stack += RidesRoute.ClubCreate }
}

private fun pop(stack: SnapshotStateList<RidesRoute>, holder: SaveableStateHolder, autoOpenedRideId: MutableState<String?>) {
    if (stack.size > 1) {
        val removed = stack.removeAt(stack.lastIndex)
        // 栈里不再有同 key（如再次打开同一活动详情）才清本页状态；同 key 页仍在栈时保留其状态。
        if (stack.none { it.saveKey == removed.saveKey }) holder.removeState(removed.saveKey)
    }
    // This runs on every call, even a back press at the root, so deferDetail stops treating a
    // link-opened rally as on top once anything is popped.
    autoOpenedRideId.value = null
}

/** 骑行中、约伴深链待处理、或由深链打开的约伴页仍在栈顶时，推迟打开其它深链页面。 */
private fun deferDetail(
    stack: SnapshotStateList<RidesRoute>,
    ridingMode: MutableState<Boolean>,
    rallyPending: State<Boolean>,
    autoOpenedRideId: MutableState<String?>,
): Boolean {
    // Any one condition is enough to defer. Example: riding off, no pending rally link,
    // autoOpenedRideId "r1" and a top Rally with rideId "r1" gives true; the same state with Home
    // on top gives false.
    if (ridingMode.value) return true
    if (rallyPending.value) return true
    if (autoOpenedRideId.value != null) {
        // The safe cast turns any non-rally top into null, so the check fails and the function
        // falls through to false.
        val rally = stack.last() as? RidesRoute.Rally
        if (rally?.rideId == autoOpenedRideId.value) return true
    }
    return false
}

internal fun reloadClubs(scope: CoroutineScope, clubs: ClubHomeState, context: Context) {
    scope.launch { clubs.load(context) }
}

/** 连续弹出 count 层，只清掉不再在栈里的页面状态。 */
private fun popClub(stack: SnapshotStateList<RidesRoute>, holder: SaveableStateHolder, count: Int = 1) {
    // Unlike pop, this leaves autoOpenedRideId alone. A count larger than the stack stops at the
    // root: count 3 on [Home, A, B] removes B, then A, then does nothing.
    repeat(count) {
        if (stack.size > 1) {
            val removed = stack.removeAt(stack.lastIndex)
            if (stack.none { it.saveKey == removed.saveKey }) holder.removeState(removed.saveKey)
        }
    }
}

/** 弹出栈顶一页(见 [pop])。 */
internal fun SnapshotStateList<RidesRoute>.popRoute(holder: SaveableStateHolder, autoOpenedRideId: MutableState<String?>) =
    pop(this, holder, autoOpenedRideId)

/** 连续弹出 [count] 层俱乐部页(见 [popClub])。 */
@JvmName("popClubOf")
internal fun SnapshotStateList<RidesRoute>.popClub(holder: SaveableStateHolder, count: Int = 1) = popClub(this, holder, count)

@Composable
fun RidesNav(
    onNeedLogin: () -> Unit,
    autoOpenRallyRideId: String? = null,
    onAutoOpenConsumed: () -> Unit = {},
    autoOpenRideDetailId: String? = null,
    onAutoOpenDetailConsumed: () -> Unit = {},
    autoOpenClubId: String? = null,
    onAutoOpenClubConsumed: () -> Unit = {},
    onRidingModeChanged: (Boolean) -> Unit = {},
    onRallyModeChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // Restored through RidesRoute.stackSaver, so the stack survives recreation. pop and popClub
    // never remove the last entry, which keeps the stack.last() calls below valid.
    val stack = rememberSaveable(saver = RidesRoute.stackSaver) { mutableStateListOf<RidesRoute>(RidesRoute.Home) }
    val showMember = remember { mutableStateOf(false) }
    val memberThenCreate = remember { mutableStateOf(false) }
    val ridingMode = remember { mutableStateOf(false) }
    // 由约伴深链压入栈的那次约伴 id；null 表示当前没有。
    val autoOpenedRideId = remember { mutableStateOf<String?>(null) }
    // deferDetail reads this inside snapshotFlow in the effects below, so it sees the latest
    // pending state and not the value at launch.
    val rallyPending = rememberUpdatedState(autoOpenRallyRideId != null)
    val memberScope = rememberCoroutineScope()
    val holder = rememberSaveableStateHolder()
    val canPop = stack.size > 1
    WtBackHandler(canPop) {
        pop(stack, holder, autoOpenedRideId)
    }
    // The effect is keyed on the id, so it reruns for each new id and exits on null. Both branches
    // mark the id as link-opened, which holds back other links while that rally is on top.
    LaunchedEffect(autoOpenRallyRideId) {
        val id = autoOpenRallyRideId ?: return@LaunchedEffect
        // 同一约伴已在栈里时不重复压栈。
        if (stack.any { it is RidesRoute.Rally && it.rideId == id }) {
            autoOpenedRideId.value = id
            onAutoOpenConsumed()
        } else {
            stack += RidesRoute.Rally(id, "")
            autoOpenedRideId.value = id
            onAutoOpenConsumed()
        }
    }
    val clubConsumed = rememberUpdatedState(onAutoOpenClubConsumed)
    LaunchedEffect(autoOpenClubId) {
        val id = autoOpenClubId ?: return@LaunchedEffect
        // snapshotFlow re-evaluates deferDetail on each state change and resumes at the first
        // false. If RidesNav leaves composition first, the effect is cancelled and the link is
        // never consumed.
        if (deferDetail(stack, ridingMode, rallyPending, autoOpenedRideId)) {
            snapshotFlow { deferDetail(stack, ridingMode, rallyPending, autoOpenedRideId) }.first { !it }
        }
        val top = stack.last()
        // A repeated link to the club already on top adds no duplicate. The same club deeper in
        // the stack still gets a new entry.
        if (top !is RidesRoute.ClubDetail || top.id != id) stack += RidesRoute.ClubDetail(id)
        // The callback is read through rememberUpdatedState because the wait above can outlast
        // recompositions that pass a new one.
        clubConsumed.value()
    }
    LaunchedEffect(autoOpenRideDetailId) {
        val id = autoOpenRideDetailId ?: return@LaunchedEffect
        // The result is kept so that the toast after clearing appears only when the link had to
        // wait.
        val deferred = deferDetail(stack, ridingMode, rallyPending, autoOpenedRideId)
        if (deferred) snapshotFlow { deferDetail(stack, ridingMode, rallyPending, autoOpenedRideId) }.first { !it }
        val top = stack.last()
        if (top is RidesRoute.Rally && top.rideId == id) {
            Toast.makeText(context, "这条链接就是你正在看的这次约伴", Toast.LENGTH_SHORT).show()
            onAutoOpenDetailConsumed()
            return@LaunchedEffect
        }
        // 清栈到根，同时清掉不再在栈里的页面状态。
        while (stack.size > 1) pop(stack, holder, autoOpenedRideId)
        // This is needed when the stack was already at the root, since pop is not called then.
        // This path does not call onAutoOpenDetailConsumed; the id is still passed to
        // RidesNavContent below.
        autoOpenedRideId.value = null
        if (deferred) Toast.makeText(context, "正在打开你点开的那条约伴链接", Toast.LENGTH_SHORT).show()
    }
    val clubs = remember { ClubHomeState() }
    val clubScope = rememberCoroutineScope()
    // 收到俱乐部事件时重新加载俱乐部数据。
    LaunchedEffect(clubs) {
        // The collection lasts as long as RidesNav stays composed, and every event starts a full
        // reload.
        ClubEvents.flow.collect { clubs.load(context) }
    }
    // 栈顶是约伴页时通知宿主，离开时撤回。
    val rallyOnTop = stack.last() is RidesRoute.Rally
    // The effect is keyed on the boolean. When it flips, onDispose reports false, then the new
    // effect reports the new value, so leaving a rally reports false twice and entering one
    // reports false then true.
    DisposableEffect(rallyOnTop) {
        onRallyModeChanged(rallyOnTop)
        onDispose { onRallyModeChanged(false) }
    }

    WtStackTransition(stack.last(), stack.size) { top ->
        holder.SaveableStateProvider(top.saveKey) {
            RidesNavContent(
                top, onNeedLogin, stack, autoOpenRideDetailId, onAutoOpenDetailConsumed, clubs, holder, clubScope,
                context, { ridingMode.value = it; onRidingModeChanged(it) }, memberThenCreate, showMember, autoOpenedRideId, ridingMode,
            )()
        }
        // The overlay is drawn after the page, so it covers it. Back here goes to closeMember, the
        // same function handed to the overlay content.
        if (showMember.value) {
            BackHandler { closeMember(memberScope, showMember, memberThenCreate, stack) }
            Surface(modifier = Modifier.fillMaxSize(), color = AppColors.bg) {
                RidesNavMemberContent(memberScope, stack, showMember, memberThenCreate, ::closeMember)
            }
        }
    }
}
