/*
 * Renders a three-level region picker: the province list loads once and again on each retry, while
 * city and district lists are fetched only when a row is tapped. All state lives in remembered
 * MutableStates inside RegionPickerContent, and selProvince and selCity decide which level is
 * shown. The header's back buttons clear these to step up a level. The local drill runs fetches in
 * the composable's coroutine scope and uses a generation counter so only the newest request writes
 * a list and the shared loading and error flags. The chosen region, or null for nationwide, leaves
 * through onPick.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Region
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 通用地区选择器内容：省→市→区三级下钻。
 */
@Composable
fun RegionPickerContent(region: Region?, onPick: (Region?) -> Unit) {
    // Each level keeps its own list. Picking a new parent empties the child lists first, so
    // children of an earlier parent never show under the new one.
    val provinces = remember { mutableStateOf<List<Region>>(emptyList()) }
    val cities = remember { mutableStateOf<List<Region>>(emptyList()) }
    val districts = remember { mutableStateOf<List<Region>>(emptyList()) }
    // Both null shows provinces, a province alone shows its cities, and both set shows districts.
    // They start null rather than from region, so the picker always opens at province level.
    val selProvince = remember { mutableStateOf<Region?>(null) }
    val selCity = remember { mutableStateOf<Region?>(null) }
    // Starts true so the spinner shows before the first province response. loading and loadErr are
    // shared by the province load and by every drill.
    val loading = remember { mutableStateOf(true) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    // Bumping this value restarts the LaunchedEffect keyed on it, which reloads provinces.
    val retry = remember { mutableIntStateOf(0) }
    // Incremented by each drill call; each launched fetch captures the value it produced.
    val drillGen = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // 省份列表请求：重试时也会重新拉
    LaunchedEffect(retry.intValue) {
        loading.value = true
        loadErr.value = null
        // runCatching turns a thrown error into a failure result, so loading is reset to false
        // whether the request succeeds or fails.
        val result = runCatching { Api.service.regions(null) }
        result.onSuccess { provinces.value = it }
        result.onFailure { loadErr.value = apiErrMsg(it, "加载失败") }
        loading.value = false
    }

    // Example: tapping province A sets the generation to 1 and tapping B sets it to 2 before A
    // returns. A's response sees 1 ≠ 2 and returns early, so it cannot overwrite B's cities or
    // clear loading while B is still pending. The province LaunchedEffect does not touch this
    // counter.
    fun drill(parentId: String?, onList: (List<Region>) -> Unit) {
        drillGen.intValue++
        val gen = drillGen.intValue
        scope.launch {
            loading.value = true; loadErr.value = null
            val result = runCatching { Api.service.regions(parentId) }
            // A newer drill has started; its result and flags take precedence.
            if (gen != drillGen.intValue) return@launch
            // onList stores the result in whichever level list the caller chose.
            result.onSuccess(onList)
            result.onFailure { loadErr.value = apiErrMsg(it, "加载失败") }
            loading.value = false
        }
    }

    // The height is fixed at 520dp; each list area below fills the remaining space through
    // weight(1f).
    Column(Modifier.fillMaxWidth().height(520.dp).padding(bottom = 8.dp)) {
        // 头部：选择地区 / 返回省份 / 返回全国
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each back button also clears loadErr, so an error from the deeper level is not shown
            // on the level above. Lists already fetched for the upper level are kept, so stepping
            // back needs no refetch.
            if (selCity.value != null) {
                TextButton(onClick = {
                    selCity.value = null; districts.value = emptyList()
                    loadErr.value = null
                }) { Text("‹ 返回") }
                Spacer(Modifier.size(4.dp))
                // The `!!` cannot fail here because the enclosing branch has just checked this
                // value for non-null.
                Text(selCity.value!!.name, color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            } else if (selProvince.value != null) {
                TextButton(onClick = {
                    selProvince.value = null; cities.value = emptyList()
                    loadErr.value = null
                }) { Text("‹ 返回") }
                Spacer(Modifier.size(4.dp))
                Text(selProvince.value!!.name, color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            } else {
                Text("选择地区", color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // Passing null to onPick reports that no region is chosen.
                TextButton(onClick = { onPick(null) }) { Text("返回全国") }
            }
        }
        HorizontalDivider(color = AppColors.line)

        // Branch order matters. The full-area spinner and error appear only while provinces is
        // empty. Once provinces exist, a failed city fetch skips these branches and shows an
        // inline ErrorRow in the city list.
        when {
            loading.value && provinces.value.isEmpty() -> Box(
                Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = AppColors.brand) }

            loadErr.value != null && provinces.value.isEmpty() -> Box(
                Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(loadErr.value!!, color = AppColors.sub, fontSize = 13.sp)
                    TextButton(onClick = { retry.intValue++ }) { Text("重试") }
                }
            }

            // A province row is marked selected when its id equals the incoming region's id.
            selProvince.value == null -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(provinces.value, key = { it.id }) { p ->
                    RegionRow(
                        text = p.name,
                        showArrow = true,
                        selected = region?.id == p.id,
                        onClick = {
                            selProvince.value = p; selCity.value = null
                            cities.value = emptyList(); districts.value = emptyList()
                            drill(p.id) { cities.value = it }
                        },
                    )
                }
            }

            selCity.value == null -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // This leading row picks the province itself. It is shown even while cities are
                // loading or have failed.
                item {
                    RegionRow(
                        text = "全部${selProvince.value!!.name}",
                        highlighted = region?.id == selProvince.value!!.id,
                        selected = region?.id == selProvince.value!!.id,
                        onClick = { onPick(selProvince.value) },
                    )
                }
                // Checking for an empty list keeps the inline spinner out of a list that is
                // already filled, because loading is shared across levels.
                if (loading.value && cities.value.isEmpty()) {
                    item { LoadingRow() }
                }
                if (loadErr.value != null && cities.value.isEmpty()) {
                    item {
                        ErrorRow(loadErr.value!!) {
                            // Retries the same drill for the province currently selected.
                            selProvince.value?.let { p -> drill(p.id) { cities.value = it } }
                        }
                    }
                }
                // Tapping a city sets selCity and starts the district fetch, leaving the city list
                // intact for the back button.
                items(cities.value, key = { it.id }) { c ->
                    RegionRow(
                        text = c.name,
                        showArrow = true,
                        selected = region?.id == c.id,
                        highlighted = region?.id == c.id,
                        onClick = {
                            selCity.value = c; districts.value = emptyList()
                            drill(c.id) { districts.value = it }
                        },
                    )
                }
            }

            else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // The district level repeats the city level's layout: a row for the whole city, an
                // inline spinner or error, then the fetched items.
                item {
                    RegionRow(
                        text = "全部${selCity.value!!.name}",
                        highlighted = region?.id == selCity.value!!.id,
                        selected = region?.id == selCity.value!!.id,
                        onClick = { onPick(selCity.value) },
                    )
                }
                if (loading.value && districts.value.isEmpty()) {
                    item { LoadingRow() }
                }
                if (loadErr.value != null && districts.value.isEmpty()) {
                    item {
                        ErrorRow(loadErr.value!!) {
                            selCity.value?.let { c -> drill(c.id) { districts.value = it } }
                        }
                    }
                }
                // District rows have no arrow because there is no deeper level, and a tap passes
                // the district straight to onPick.
                items(districts.value, key = { it.id }) { d ->
                    RegionRow(
                        text = d.name,
                        selected = region?.id == d.id,
                        highlighted = region?.id == d.id,
                        onClick = { onPick(d) },
                    )
                }
            }
        }
    }
}

/**
 * A compact centred spinner used as an inline list item while a child level loads.
 */
@Composable
internal fun LoadingRow() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = AppColors.brand, strokeWidth = 2.dp)
    }
}

/**
 * A centred message with a retry button. The caller supplies the retry action.
 */
@Composable
internal fun ErrorRow(msg: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(msg, color = AppColors.sub, fontSize = 13.sp)
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

/** 地区列表行：条目可点击，右箭头表示可下钻，选中态品牌色强调 */
@Composable
internal fun RegionRow(
    text: String,
    showArrow: Boolean = false,
    selected: Boolean = false,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The brand colour shows when the row is selected or highlighted, but only selected rows
        // get bold text and a check mark. Province rows never pass highlighted.
        Text(
            text,
            Modifier.weight(1f),
            color = if (selected || highlighted) AppColors.brand else AppColors.ink,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The spacer goes between the check and the arrow only when both are drawn.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "已选中", Modifier.size(18.dp), tint = AppColors.brand)
            if (showArrow) Spacer(Modifier.size(4.dp))
        }
        if (showArrow) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                Modifier.size(18.dp),
                tint = AppColors.sub,
            )
        }
    }
}

/** 下钻一级：拉 [parentId] 的下级地区交给 [onList]；加载与错误状态写回给定的状态。 */
internal fun CoroutineScope.drill(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    parentId: String?,
    onList: (List<Region>) -> Unit,
) {
    // Fetches the same way as the local drill but keeps no generation counter, so results are
    // applied in the order they complete. The loading and error flags are the states the caller
    // passes in.
    launch {
        loading.value = true; error.value = null
        val result = runCatching { Api.service.regions(parentId) }
        result.onSuccess(onList)
        result.onFailure { error.value = apiErrMsg(it, "加载失败") }
        loading.value = false
    }
}
