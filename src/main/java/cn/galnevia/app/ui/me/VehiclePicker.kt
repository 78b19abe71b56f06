/*
 * Runs the add or edit vehicle flow as a small state machine over PickStep. VehiclePickerBody
 * keeps every piece of picker state in remembered values: step, brand, category, model, the manual
 * fields, a VehicleDetailForm and the photo edit state. The header back button and the per-step
 * lists move between steps, and save() on Confirm writes the profile, the vehicle details and the
 * photo in one go. A picked image is decoded into cropSource, PhotoCropSheet hands its rectangle
 * to applyCrop, and photoEdit records whether the stored photo is kept, replaced or removed until
 * save commits it. The other composables draw grid headers, brand cells, model hits and the plate
 * and power fields.
 */
package cn.galnevia.app.ui.me

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.CatalogBrand
import cn.galnevia.app.data.ModelHit
import cn.galnevia.app.data.PlateColor
import cn.galnevia.app.data.PowerKind
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.Vehicle
import cn.galnevia.app.data.VehicleCatalog
import cn.galnevia.app.data.VehicleDetailStore
import cn.galnevia.app.data.VehiclePhotoStore
import cn.galnevia.app.ui.common.BrandLogo
import cn.galnevia.app.ui.common.BrandLogoSize
import cn.galnevia.app.ui.common.PhotoCropSheet
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

import java.util.UUID

import kotlinx.coroutines.launch

/** 添加 / 编辑爱车的底部弹窗,内容见 [VehiclePickerBody]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VehiclePickerSheet(onDone: () -> Unit, onDismiss: () -> Unit, target: PickTarget = PickTarget.New) {
    // skipPartiallyExpanded opens the sheet fully at once instead of stopping at a half-height
    // state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.bg,
    ) {
        // Capping the box at 92% of the available height gives the body a bounded height, which
        // its fillMaxSize grids and lists need.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
            VehiclePickerBody(onDone = onDone, onDismiss = onDismiss, target = target)
        }
    }
}

/**
 * 选车流程:选品牌(可搜品牌 / 车型)→ 选类别 → 选车型 → 确认车辆(照片、车牌、动力、排量),
 * 或「自己填」品牌与车型。保存写进档案、车辆详情与爱车照片。[dbg] 让夹具停在指定步骤。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VehiclePickerBody(onDone: () -> Unit, onDismiss: () -> Unit, dbg: PickerDebug? = null, target: PickTarget = PickTarget.New) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // editing is non-null only for PickTarget.Edit; it decides the first step, what back does on
    // Confirm, and whether save replaces or appends.
    val editing = (target as? PickTarget.Edit)?.vehicle
    // Fixed on first composition: the debug id, then the edited vehicle's id, then a fresh UUID.
    // Draft photo files and the saved vehicle all use this id, so it must not change while the
    // picker is open.
    val vehicleId = remember { dbg?.vehicleId ?: editing?.id ?: UUID.randomUUID().toString() }
    // Editing opens straight on Confirm and adding opens on Brand; a debug step overrides both.
    val step = remember { mutableStateOf(dbg?.step ?: if (editing != null) PickStep.Confirm else PickStep.Brand) }
    // For an edited vehicle brandOf maps it back to a catalog brand; a null result means the
    // vehicle is not in the catalog.
    val brand = remember { mutableStateOf(dbg?.brand ?: editing?.let { VehicleCatalog.brandOf(it) }) }
    val category = remember { mutableStateOf(dbg?.category ?: editing?.category) }
    val model = remember { mutableStateOf(dbg?.model ?: editing?.model ?: "") }
    val brandQuery = remember { mutableStateOf(dbg?.query ?: "") }
    val modelQuery = remember { mutableStateOf(dbg?.modelQuery ?: "") }
    // Reads the initial brand set just above: an edited vehicle with no catalog brand opens in
    // manual mode, so its stored brand and model show through the manual fields.
    val manual = remember { mutableStateOf(editing != null && brand.value == null) }
    val manualBrand = remember { mutableStateOf(dbg?.manualBrand ?: editing?.brand ?: "") }
    val manualModel = remember { mutableStateOf(dbg?.manualModel ?: editing?.model ?: "") }
    // Seeded from debug details, else from the stored details of the edited vehicle; a new vehicle
    // passes null.
    val form = remember { VehicleDetailForm(dbg?.detail ?: editing?.let { VehicleDetailStore.get(it.id) }, dbg?.detailPlateText) }
    // NONE keeps the stored photo, REPLACED uses the draft, REMOVED drops it; save turns this into
    // the replace and remove flags for commit.
    val photoEdit = remember { mutableStateOf(PhotoEdit.NONE) }
    // draftVersion is part of the image's remember key below, so bumping it forces a fresh decode
    // even when the draft file's path is unchanged.
    val draftVersion = remember { mutableIntStateOf(0) }
    val photoError = remember { mutableStateOf<String?>(null) }
    // While a crop is being applied the photo box ignores taps, so no second pick can start.
    val cropBusy = remember { mutableStateOf(false) }
    // A non-null bitmap opens PhotoCropSheet; setting it back to null closes the sheet.
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    // Becomes true only at the end of a successful save; VehiclePickerDraftDispose receives this
    // same state object.
    val saved = remember { mutableStateOf(false) }
    // An unsaved photo draft is wiped when the picker goes away.
    DisposableEffect(vehicleId) { VehiclePickerDraftDispose(vehicleId, saved) }
    // Keyed by Unit, so the catalog refresh runs once each time the body enters composition.
    LaunchedEffect(Unit) { VehicleCatalog.refresh() }
    // A null uri means the user cancelled the picker and nothing changes; otherwise pickPhoto gets
    // photoError and cropSource to report into.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickPhoto(ctx, uri, photoError, cropSource) }
    }

    // Back retraces the forward path: Model returns to Category only for brands with more than one
    // category, because pickBrand skips Category otherwise; Confirm returns to Manual or Model by
    // the manual flag, except when editing, where Confirm is the first step and back closes the
    // picker.
    fun back() {
        when (step.value) {
            PickStep.Brand -> onDismiss()
            PickStep.Category, PickStep.Manual -> step.value = PickStep.Brand
            PickStep.Model -> step.value = if ((brand.value?.categories?.size ?: 0) > 1) PickStep.Category else PickStep.Brand
            PickStep.Confirm -> if (editing != null) onDismiss() else step.value = if (manual.value) PickStep.Manual else PickStep.Model
        }
    }
    // Category and model query are reset so filters from an earlier brand do not empty the new
    // model list; a single-category brand goes straight to Model with category null, which lists
    // all its models.
    fun pickBrand(b: CatalogBrand) {
        brand.value = b
        manual.value = false
        category.value = null
        modelQuery.value = ""
        step.value = if (b.categories.size > 1) PickStep.Category else PickStep.Model
    }
    // Both values come from the chosen row, so a hit from a search still lands on Confirm with its
    // own category even if another category was selected before.
    fun pickModel(m: String, c: String) {
        model.value = m
        category.value = c
        step.value = PickStep.Confirm
    }
    fun save() {
        // Two guards: the form must accept the tap and built() must yield details; if either
        // fails, save returns with nothing written and the picker stays open.
        if (!form.onSaveTapped()) return
        val detail = form.built() ?: return
        val profile = ProfileStore.profile
        // Editing keeps every other field of the existing vehicle, since copy overwrites only
        // brand, model, category and brandKey; a new vehicle starts from Vehicle(id = vehicleId).
        val base = editing ?: Vehicle(id = vehicleId)
        // The manual path stores trimmed typed text with brandKey null; the catalog path takes the
        // name and key from the chosen brand. Both pass through the catalog upgrade step before
        // updatedAt and owner are set, and an existing owner is kept, with accountId used only
        // when none is set.
        val vehicle = if (manual.value) {
            VehicleCatalog.upgradedManual(base.copy(brand = manualBrand.value.trim(), model = manualModel.value.trim(), category = category.value.orEmpty(), brandKey = null))
        } else {
            VehicleCatalog.upgraded(base.copy(brand = brand.value?.name.orEmpty(), model = model.value, category = category.value.orEmpty(), brandKey = brand.value?.key))
        }.copy(updatedAt = System.currentTimeMillis(), owner = base.owner ?: ProfileStore.accountId)
        // Editing swaps the vehicle with the same id in place, keeping list order; adding appends
        // it at the end.
        val vehicles = if (editing != null) profile.vehicles.map { if (it.id == vehicle.id) vehicle else it } else profile.vehicles + vehicle
        ProfileStore.save(profile.copy(vehicles = vehicles))
        // Blank details delete any stored record instead of saving an empty one.
        if (detail.isBlank) VehicleDetailStore.delete(vehicle.id) else VehicleDetailStore.put(vehicle.id, detail)
        // With photoEdit NONE both flags are false; REPLACED and REMOVED each set exactly one of
        // them.
        VehiclePhotoStore.commit(vehicle.id, replace = photoEdit.value == PhotoEdit.REPLACED, remove = photoEdit.value == PhotoEdit.REMOVED)
        // saved is set before onDone, which may close the picker, so the disposal effect holding
        // this state sees the vehicle as saved.
        saved.value = true
        onDone()
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = AppColors.ink) }
            Text(step.value.title, color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The manual shortcut appears only on Brand and Model; from Model it also pre-fills
            // the manual brand with the chosen catalog brand's name, while the manual model keeps
            // whatever it held.
            if (step.value == PickStep.Brand || step.value == PickStep.Model) {
                TextButton(onClick = {
                    manual.value = true
                    if (step.value == PickStep.Model) manualBrand.value = brand.value?.name.orEmpty()
                    step.value = PickStep.Manual
                }) { Text(PickStep.Manual.title) }
            }
        }
        when (step.value) {
            PickStep.Brand -> Column(Modifier.fillMaxSize()) {
                OutlinedTextField(
                    value = brandQuery.value, onValueChange = { brandQuery.value = it },
                    placeholder = { Text("搜品牌或车型,如:春风 450") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                )
                // Trimmed, so a query of only spaces still shows the full grouped grid.
                val q = brandQuery.value.trim()
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // With no query, domestic brands come first and imported second; a group with
                    // no brands is skipped entirely, header included.
                    if (q.isEmpty()) {
                        for ((title, list) in listOf("国产品牌" to VehicleCatalog.domestic, "进口品牌" to VehicleCatalog.imported)) {
                            if (list.isEmpty()) continue
                            val header = BrandGroupHeader(title, list)
                            // The header spans all four columns via maxLineSpan, while each brand
                            // cell takes a single column.
                            item(span = { GridItemSpan(maxLineSpan) }) { with(header) { invoke() } }
                            val cell = BrandCellItem(list, brand.value) { pickBrand(it) }
                            items(list.size) { i -> with(cell) { invoke(i) } }
                        }
                    } else {
                        // Search results use two forms: matching brands as one-column cells, and
                        // all matching models as a single full-width item.
                        val result = VehicleCatalog.search(q)
                        if (result.brands.isNotEmpty()) {
                            val header = BrandHitsHeader(result.brands)
                            item(span = { GridItemSpan(maxLineSpan) }) { with(header) { invoke() } }
                            val cell = BrandHitCellItem(result.brands, brand.value) { pickBrand(it) }
                            items(result.brands.size) { i -> with(cell) { invoke(i) } }
                        }
                        if (result.models.isNotEmpty()) {
                            val header = ModelGroupHeader(result.models)
                            item(span = { GridItemSpan(maxLineSpan) }) { with(header) { invoke() } }
                            // Choosing a model hit sets the brand from the hit and leaves manual
                            // mode, then jumps straight to Confirm, skipping Category and Model.
                            val hits = ModelHitItem(result.models) { h ->
                                brand.value = h.brand
                                manual.value = false
                                pickModel(h.model, h.category)
                            }
                            item(span = { GridItemSpan(maxLineSpan) }) { with(hits) { invoke() } }
                        }
                        // The not-found hint shows only when neither brands nor models matched.
                        if (result.brands.isEmpty() && result.models.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Text("没找到,可以点右上角「自己填」", color = AppColors.sub, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
                            }
                        }
                    }
                }
            }
            // The list starts with a null entry meaning all models; any row sets category and
            // moves on to Model.
            PickStep.Category -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                val b = brand.value
                val names = listOf<String?>(null) + (b?.categories?.map { it.name } ?: emptyList())
                items(names.size) { i ->
                    val c = names[i]
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { category.value = c; step.value = PickStep.Model }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(c ?: "全部车型", color = AppColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // The null row counts all of the brand's models, a named row counts that
                        // category's models, and a missing brand or category shows 0.
                        Text("${if (c == null) b?.allModels?.size ?: 0 else b?.category(c)?.models?.size ?: 0}", color = AppColors.sub, fontSize = 12.sp)
                    }
                }
            }
            PickStep.Model -> Column(Modifier.fillMaxSize()) {
                val b = brand.value
                OutlinedTextField(
                    value = modelQuery.value, onValueChange = { modelQuery.value = it },
                    placeholder = { Text("在${b?.name.orEmpty()}里搜车型") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                )
                // isNotBlank treats a query of only spaces as no search, so the category-filtered
                // list shows; the search itself uses the trimmed text.
                val searching = modelQuery.value.isNotBlank()
                val rows = when {
                    b == null -> emptyList()
                    searching -> VehicleCatalog.searchInBrand(b, modelQuery.value.trim())
                    else -> b.allModels.filter { category.value == null || it.second == category.value }.map { ModelHit(b, it.second, it.first) }
                }
                val item = ModelStepItem(rows, searching, category.value, { m, c -> pickModel(m, c) }, b, model.value)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(rows.size) { i -> with(item) { invoke(i) } }
                }
            }
            PickStep.Manual -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // take() caps the brand at 20 characters and the model at 30; longer input is cut
                // at each change.
                OutlinedTextField(manualBrand.value, { manualBrand.value = it.take(20) }, label = { Text("品牌") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(manualModel.value, { manualModel.value = it.take(30) }, label = { Text("车型") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text("类别", color = AppColors.sub, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A category is optional here: the next button does not need one, and save
                    // stores an empty string when none was chosen.
                    VehicleCatalog.getAllCategories().forEach { c ->
                        FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text(c) })
                    }
                }
                // Brand and model must be non-blank after trimming whitespace; manual is set again
                // on the way to Confirm, so Confirm and save read the manual fields.
                WildPrimaryButton(
                    "下一步",
                    onClick = { manual.value = true; step.value = PickStep.Confirm },
                    enabled = manualBrand.value.isNotBlank() && manualModel.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            PickStep.Confirm -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                WtCard(padding = 14) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // In manual mode no catalog brand is passed, so the logo falls back to the
                        // typed brand text.
                        BrandLogo(if (manual.value) null else brand.value, BrandLogoSize.row, fallback = manualBrand.value)
                        Spacer(Modifier.size(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                if (manual.value) "${manualBrand.value} ${manualModel.value}" else "${brand.value?.name.orEmpty()} ${model.value}",
                                color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            )
                            category.value?.let { Text(it, color = AppColors.sub, fontSize = 12.sp) }
                        }
                    }
                }
                // Photo: a new crop is held as a draft until the vehicle is saved.
                val draft = VehiclePhotoStore.draftFile(vehicleId)
                val stable = VehiclePhotoStore.file(vehicleId)
                // The shown file follows photoEdit; takeIf drops a file not on disk, so a vehicle
                // with no stored photo shows the add-photo placeholder.
                val shownFile = when (photoEdit.value) {
                    PhotoEdit.REPLACED -> draft
                    PhotoEdit.REMOVED -> null
                    PhotoEdit.NONE -> stable
                }?.takeIf { it.exists() }
                // Decoded once per file path and draft version rather than on every recomposition;
                // 1024 is passed as the decode size argument.
                val image = remember(shownFile?.path, draftVersion.intValue) { shownFile?.let { decodeVehicleImage(it, 1024) } }
                // Tapping opens the system picker limited to images; it is disabled while a crop
                // is being applied.
                Box(
                    Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)).background(AppColors.line.copy(alpha = 0.5f))
                        .clickable(enabled = !cropBusy.value) { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (image != null) {
                        Image(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Filled.AddAPhoto, null, Modifier.size(28.dp), tint = AppColors.sub)
                            Text("添加爱车照片", color = AppColors.sub, fontSize = 13.sp)
                        }
                    }
                }
                if (image != null) {
                    // Removing marks REMOVED and discards any draft, so a crop made earlier in
                    // this session is dropped too; the stored photo is left to commit in save().
                    TextButton(onClick = { photoEdit.value = PhotoEdit.REMOVED; VehiclePhotoStore.discardDraft(vehicleId) }) { Text("移除照片", color = AppColors.sub) }
                }
                photoError.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
                VehicleDetailFields(form)
                WildPrimaryButton("保存", onClick = { save() }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    // The sheet shows while cropSource holds a bitmap; dismissing only clears the source, while
    // applying sets cropBusy and passes all photo state to applyCrop to update.
    cropSource.value?.let { src ->
        PhotoCropSheet(
            bitmap = src,
            portrait = false,
            onDismiss = { cropSource.value = null },
            onApply = { rect ->
                cropBusy.value = true
                scope.launch { applyCrop(src, rect, vehicleId, photoEdit, draftVersion, photoError, cropBusy, cropSource) }
            },
        )
    }
}

/** 车牌(省份简称 + 主体)、车牌颜色、动力与排量;校验与定焦由 [VehicleDetailForm] 负责。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleDetailFields(form: VehicleDetailForm) {
    // focusNonce keys the effect so each new value re-runs it, and 0 means no request yet;
    // runCatching absorbs requestFocus failing when the target field is not composed, e.g. the
    // displacement field while power is electric.
    LaunchedEffect(form.focusNonce) {
        if (form.focusNonce > 0) runCatching { if (form.focusOnPlate) form.plateFocus.requestFocus() else form.displacementFocus.requestFocus() }
    }
    WtCard(padding = 14) {
        Text("车牌(选填)", color = AppColors.sub, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The province box toggles the province grid and shows "省" until a province is chosen.
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(AppColors.line.copy(alpha = 0.6f))
                    .clickable { form.gridOpen = !form.gridOpen },
                contentAlignment = Alignment.Center,
            ) { Text(form.province.ifEmpty { "省" }, color = AppColors.ink, fontSize = 16.sp) }
            Spacer(Modifier.size(8.dp))
            // Each change is passed through VehicleDetailRules.sanitizeRest before it is stored;
            // plateLeft is set only when focus leaves while text is present.
            OutlinedTextField(
                value = form.rest,
                onValueChange = { form.rest = cn.galnevia.app.data.VehicleDetailRules.sanitizeRest(it) },
                placeholder = { Text("C12345") },
                singleLine = true,
                isError = form.plateError != null,
                modifier = Modifier.weight(1f).focusRequester(form.plateFocus)
                    .onFocusChanged { if (!it.isFocused && form.rest.isNotEmpty()) form.plateLeft = true },
            )
        }
        if (form.gridOpen) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Picking a province stores it as a one-character string and closes the grid; the
                // current choice is highlighted.
                cn.galnevia.app.data.VehicleDetailRules.PROVINCES.forEach { p ->
                    Box(
                        Modifier.size(36.dp).clip(RoundedCornerShape(6.dp))
                            .background(if (form.province == p.toString()) AppColors.brand else AppColors.line.copy(alpha = 0.5f))
                            .clickable { form.province = p.toString(); form.gridOpen = false },
                        contentAlignment = Alignment.Center,
                    ) { Text(p.toString(), fontSize = 14.sp, textAlign = TextAlign.Center) }
                }
            }
        }
        form.plateError?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
        Spacer(Modifier.size(8.dp))
        // Plate colour and power are two single-choice pairs in one row; tapping a selected chip
        // keeps it selected, so neither can be cleared here.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(form.color == PlateColor.YELLOW, { form.color = PlateColor.YELLOW }, label = { Text("黄牌") })
            FilterChip(form.color == PlateColor.BLUE, { form.color = PlateColor.BLUE }, label = { Text("蓝牌") })
            Spacer(Modifier.size(8.dp))
            FilterChip(form.power == PowerKind.OIL, { form.power = PowerKind.OIL }, label = { Text("燃油") })
            FilterChip(form.power == PowerKind.ELECTRIC, { form.power = PowerKind.ELECTRIC }, label = { Text("电动") })
        }
        // Displacement is shown only for fuel power; input keeps digits only, at most 5, so
        // "1,200cc" becomes "1200".
        if (form.power == PowerKind.OIL) {
            OutlinedTextField(
                value = form.displacement,
                onValueChange = { form.displacement = it.filter { c -> c.isDigit() }.take(5) },
                label = { Text("排量 cc(选填)") },
                singleLine = true,
                isError = form.displacementError != null,
                modifier = Modifier.fillMaxWidth().focusRequester(form.displacementFocus)
                    .onFocusChanged { if (!it.isFocused && form.displacement.isNotEmpty()) form.displacementLeft = true },
            )
            form.displacementError?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
        }
    }
}

/** 网格里的分组标题:标题 + 数量。 */
@Composable
internal fun GroupHeader(title: String, count: Int) {
    // The count follows the title in a lighter shade.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = AppColors.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.size(6.dp))
        Text("$count", color = AppColors.sub.copy(alpha = 0.7f), fontSize = 11.sp)
    }
}

/** 品牌格:车标 + 品牌名;选中时底色高亮。 */
@Composable
internal fun BrandCell(brand: CatalogBrand, selected: Boolean, onClick: () -> Unit) {
    // The selected brand gets a tinted brand background and every other cell the card colour.
    Column(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (selected) AppColors.brand.copy(alpha = 0.1f) else AppColors.card)
            .clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo(brand, BrandLogoSize.grid)
        Spacer(Modifier.size(4.dp))
        // Long names stay on one line with an ellipsis, which keeps cells in the four-column grid
        // at equal height.
        Text(brand.name, color = AppColors.ink, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 搜索命中的一个车型:车型名,下面是品牌 · 类别 · 俗称。 */
@Composable
internal fun ModelHitRow(hit: ModelHit, onClick: () -> Unit) {
    // The whole row is clickable; model name and subtitle each stay on one line.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(hit.model, color = AppColors.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(hitSubtitle(hit.brand.name, hit.category, hit.alias), color = AppColors.sub, fontSize = 11.sp, maxLines = 1)
    }
}

/** 命中行的副标题:品牌、类别与俗称中非空的几项,以 · 连接。 */
internal fun hitSubtitle(brand: String?, category: String, alias: String?): String =
    listOfNotNull(brand, category.ifEmpty { null }, alias?.let { "俗称 $it" }).joinToString(" · ")
