/*
 * Builds fixed-state screens for the garage, the vehicle picker and the photo crop sheet from
 * hard-coded profiles, picker states and empty callbacks. Photo states paint a fixture bitmap,
 * crop it to 3:2 with PhotoCodec.renderCrop and put the bytes into VehiclePhotoStore on
 * Dispatchers.IO. A remembered ready flag keeps the content hidden until that write ends, so the
 * vehicle whose id equals the store key is composed only after its photo is stored. In the picker
 * harness, the kind string picks one PickerDebug state, which is handed to VehiclePickerBody.
 */
package cn.galnevia.app.ui.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.PhotoCodec
import cn.galnevia.app.data.PlateColor
import cn.galnevia.app.data.PowerKind
import cn.galnevia.app.data.UserProfile
import cn.galnevia.app.data.Vehicle
import cn.galnevia.app.data.VehicleCatalog
import cn.galnevia.app.data.VehicleDetail
import cn.galnevia.app.data.VehiclePhotoStore
import cn.galnevia.app.ui.common.PhotoCropSheet
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.theme.AppColors

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/** Ids under which the harnesses put fixture photo bytes into [VehiclePhotoStore]. */
private const val FIXTURE_PHOTO_ID = "fixture-photo"
/**
 * Used only by the vehiclepickermanualphoto state, both as the store key and as that state's
 * vehicleId.
 */
private const val FIXTURE_MANUAL_ID = "fixture-manual"

/** The garage tiles over a fixed vehicle list; [empty] shows the garage without vehicles. */
@Composable
fun GarageHarness(empty: Boolean) {
    // Rebuilt on every recomposition; only the first two vehicles carry a brandKey.
    val profile = UserProfile(
        nickname = "山路老王",
        vehicles = if (empty) {
            emptyList()
        } else {
            listOf(
                Vehicle(brand = "宝马", category = "ADV 拉力", model = "R 1300 GS", brandKey = "bmw"),
                Vehicle(brand = "春风", category = "仿赛", model = "450SR", brandKey = "cfmoto"),
                // No catalog key: free-typed entries.
                Vehicle(brand = "宝马 BMW", category = "仿赛", model = "S1000RR M"),
                Vehicle(brand = "老李车行改装", category = "街车", model = "X4 400"),
            )
        },
    )
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("我的", sticky = true)
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both callbacks are empty, so tapping a tile or the add action changes nothing here.
            Garage(profile, onAddVehicle = {}, onEditVehicle = {})
        }
    }
}

/** The add-vehicle sheet shown above a garage without vehicles. */
@Composable
fun VehiclePickerHarness() {
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("我的", sticky = true)
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { Garage(UserProfile(nickname = "山路老王"), onAddVehicle = {}, onEditVehicle = {}) }
    }
    // Composed unconditionally with empty callbacks, so nothing in this harness removes the sheet.
    VehiclePickerSheet(onDone = {}, onDismiss = {})
}

/** The fixture bitmap run through [PhotoCodec.renderCrop] with a full-width 3:2 clip, as encoded bytes;
 *  null when the bitmap could not be created. */
fun fixturePhotoBytes(portrait: Boolean = false): ByteArray? {
    // A null bitmap ends here, and the caller gets null without touching the store.
    val raw = fixtureBitmap(portrait) ?: return null
    // Keeps the top band of the bitmap, as wide as the bitmap and two thirds of its width tall:
    // for 2400×1600 that is 0..1600, the whole image, and for portrait 1600×2400 it is the top
    // 1066.7 of 2400 rows.
    val clip = RectF(0f, 0f, raw.width.toFloat(), raw.width * 2f / 3f)
    // Passed through unchanged, including a null result from renderCrop.
    val bytes = PhotoCodec.renderCrop(raw, clip)
    // The encoded bytes do not need the source pixels, so the roughly 15 MB ARGB buffer
    // (2400×1600×4 bytes) is freed at once.
    raw.recycle()
    return bytes
}

/** Paints a simple bike on a gradient in the app palette: 2400×1600, or 1600×2400 when [portrait].
 *  Returns null if creating or painting the bitmap throws. */
fun fixtureBitmap(portrait: Boolean): Bitmap? {
    // Catching Throwable also covers an OutOfMemoryError from the large createBitmap call.
    return try {
    val w = if (portrait) 1600 else 2400
    val h = if (portrait) 2400 else 1600
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val hV = h.toFloat()
    val wV = w.toFloat()
    // Vertical gradient from thumbGradientEnd at the top to thumbGradientStart at 70% of the
    // height; CLAMP keeps the second colour below that line.
    paint.shader = LinearGradient(
        0f, 0f, 0f, hV * 0.7f,
        AppColors.thumbGradientEnd.toArgb(),
        AppColors.thumbGradientStart.toArgb(),
        Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, wV, hV, paint)
    // The shader has to be cleared, or it would keep painting over the plain colours set below.
    paint.shader = null
    paint.color = AppColors.line.toArgb()
    // Ground band from 72% of the height to the bottom; the wheels rest on its top edge.
    canvas.drawRect(0f, hV * 0.72f, wV, hV, paint)

    // For 2400×1600: groundY = 1152 and wheelR = 216, so the wheel centres are at x 720 and 1680,
    // y 936, and each wheel touches the ground line.
    val cx = wV / 2f
    val groundY = hV * 0.72f
    val wheelR = wV * 0.09f
    paint.color = AppColors.ink.toArgb()
    canvas.drawCircle(cx - wV * 0.2f, groundY - wheelR, wheelR, paint)
    canvas.drawCircle(cx + wV * 0.2f, groundY - wheelR, wheelR, paint)
    // Smaller discs at 0.55 of the radius leave a ring of ink colour, 97 px wide in landscape.
    paint.color = AppColors.card.toArgb()
    canvas.drawCircle(cx - wV * 0.2f, groundY - wheelR, wheelR * 0.55f, paint)
    canvas.drawCircle(cx + wV * 0.2f, groundY - wheelR, wheelR * 0.55f, paint)
    // Body block spanning x 792..1560 and y 482.4..806.4 in landscape, measured upward from the
    // ground in wheel radii.
    paint.color = AppColors.brand.toArgb()
    canvas.drawRoundRect(
        cx - wV * 0.17f, groundY - wheelR * 3.1f, cx + wV * 0.15f, groundY - wheelR * 1.6f,
        wheelR * 0.5f, wheelR * 0.5f, paint,
    )
    // Narrower block from y 374.4 to 525.6 in landscape, overlapping the top of the body.
    paint.color = AppColors.roadExpress.toArgb()
    canvas.drawRoundRect(
        cx - wV * 0.05f, groundY - wheelR * 3.6f, cx + wV * 0.06f, groundY - wheelR * 2.9f,
        wheelR * 0.3f, wheelR * 0.3f, paint,
    )
    // The caller owns the bitmap and must recycle it.
    bmp
    } catch (_: Throwable) {
        // Every failure yields null, and callers then skip their photo or crop content.
        null
    }
}

/**
 * The garage with a vehicle whose photo key is [FIXTURE_PHOTO_ID]. The fixture bytes are put into
 * [VehiclePhotoStore] on [Dispatchers.IO] before the garage is composed.
 */
@Composable
fun GaragePhotoHarness() {
    // Starts false, so the garage is not composed until the fixture write has ended.
    val ready = remember { mutableStateOf(false) }
    // Keyed on Unit, so the write runs once per entry into composition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // If the fixture bytes are null, nothing is stored, but ready is still set and the
            // garage shows without that photo.
            fixturePhotoBytes()?.let { VehiclePhotoStore.debugPut(FIXTURE_PHOTO_ID, data = it) }
        }
        // Set after withContext returns, back on the effect's own context.
        ready.value = true
    }
    // The first vehicle's id equals the store key written above, which ties the photo to that
    // tile.
    val profile = UserProfile(
        nickname = "山路老王",
        vehicles = listOf(
            Vehicle(id = FIXTURE_PHOTO_ID, brand = "贝纳利", category = "ADV 拉力", model = "TRK702X", brandKey = "benelli"),
            Vehicle(brand = "春风", category = "仿赛", model = "450SR", brandKey = "cfmoto"),
            Vehicle(brand = "老李车行改装", category = "街车", model = "X4 400"),
        ),
    )
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("我的", sticky = true)
        // The header is drawn straight away; only the garage waits for ready.
        if (ready.value) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { Garage(profile, onAddVehicle = {}, onEditVehicle = {}) }
        }
    }
}

/**
 * Hosts [VehiclePickerBody] held at a fixed state chosen by [kind]. [query] replaces the seeded search
 * text, or the brand key for `vehiclepickercategory`. Photo states wait until the fixture photo is
 * stored before showing the body.
 */
@Composable
fun VehiclePickerStateHarness(kind: String, query: String?) {
    // Only these three kinds read a photo from the store; every other kind shows on the first
    // frame.
    val wantsPhoto = kind == "vehiclepickerconfirmphoto" || kind == "vehiclepickerconfirmphotomenu" || kind == "vehiclepickermanualphoto"
    val ready = remember { mutableStateOf(!wantsPhoto) }
    // The manual-entry state uses its own key, which matches the vehicleId in its PickerDebug
    // below.
    val photoId = if (kind == "vehiclepickermanualphoto") FIXTURE_MANUAL_ID else FIXTURE_PHOTO_ID
    // Does nothing for kinds that need no photo, since ready is already true for them.
    LaunchedEffect(Unit) {
        if (wantsPhoto) {
            withContext(Dispatchers.IO) {
                fixturePhotoBytes()?.let { VehiclePhotoStore.debugPut(photoId, data = it) }
            }
            ready.value = true
        }
    }
    // An unknown kind falls back to the empty Brand step. Each brand comes from firstOrNull, so a
    // key missing from the catalog gives a null brand. For vehiclepickercategory, a query of
    // "cfmoto" picks that brand, and a null query picks "bmw".
    val dbg = when (kind) {
        "vehiclepickermanualphoto" -> PickerDebug(PickStep.Manual, manualBrand = "老李车行", manualModel = "X4 400", vehicleId = FIXTURE_MANUAL_ID)
        "vehiclepickerplatefilled" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "cfmoto" }, category = "仿赛", model = "450SR", detail = VehicleDetail(plate = "沪C12345", plateColor = PlateColor.YELLOW, power = PowerKind.OIL, displacementCc = 250))
        "vehiclepickerplatemanual" -> PickerDebug(PickStep.Manual, manualBrand = "老李车行", manualModel = "X4 400", detail = VehicleDetail(plate = "沪C12345", plateColor = PlateColor.YELLOW, power = PowerKind.OIL, displacementCc = 250))
        "vehiclepickerplateelectric" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "cfmoto" }, category = "仿赛", model = "450SR", detail = VehicleDetail(plate = "粤BH4533", plateColor = PlateColor.BLUE, power = PowerKind.ELECTRIC))
        // A rejected plate entry.
        "vehiclepickerplatebad" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "cfmoto" }, category = "仿赛", model = "450SR", detailPlateText = "沪C1234", detailRevealErrors = true)
        "vehiclepickerplategrid" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "cfmoto" }, category = "仿赛", model = "450SR", detail = VehicleDetail(plate = "沪C12345", plateColor = PlateColor.YELLOW, power = PowerKind.OIL, displacementCc = 250), detailGridOpen = true)
        "vehiclepickermanual" -> PickerDebug(PickStep.Manual, manualBrand = "老李车行", manualModel = "X4 400")
        "vehiclepickermodelsearch" -> PickerDebug(PickStep.Model, brand = VehicleCatalog.brands.firstOrNull { it.key == "benelli" }, modelQuery = query ?: "tornado")
        "vehiclepickersearch" -> PickerDebug(PickStep.Brand, query = query ?: "贝纳利 502")
        "vehiclepickerplateempty" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "cfmoto" }, category = "仿赛", model = "450SR")
        // The "menu" variant opens the photo menu.
        "vehiclepickerconfirmphoto", "vehiclepickerconfirmphotomenu" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "benelli" }, category = "ADV 拉力", model = "TRK702X", vehicleId = FIXTURE_PHOTO_ID, menuOpen = kind.endsWith("menu"))
        "vehiclepickerconfirmnoofficial" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "bmw" }?.copy(noOfficialPhotos = JsonPrimitive(true)), category = "ADV 拉力", model = "R 1300 GS")
        "vehiclepickerskip" -> PickerDebug(PickStep.Model, brand = VehicleCatalog.brands.firstOrNull { it.key == "suzuki" })
        "vehiclepickerfeedback" -> PickerDebug(PickStep.Manual, manualBrand = "贝纳利", manualModel = "TRK 552X", reporting = true)
        "vehiclepickerconfirmnophoto" -> PickerDebug(PickStep.Confirm, brand = VehicleCatalog.brands.firstOrNull { it.key == "cfmoto" }, category = "仿赛", model = "450SR")
        "vehiclepickercategory" -> PickerDebug(PickStep.Category, brand = VehicleCatalog.brands.firstOrNull { it.key == (query ?: "bmw") })
        else -> PickerDebug(PickStep.Brand)
    }
    Surface(Modifier.fillMaxSize(), color = AppColors.bg) {
        // Both callbacks are empty, so Done and dismiss leave the body as it is.
        if (ready.value) VehiclePickerBody(onDone = {}, onDismiss = {}, dbg = dbg)
    }
}

/** [PhotoCropSheet] over the fixture bitmap, in portrait form when [portrait]. An applied crop is
 *  written to `photocrop-output.jpg` in the app's files directory. */
@Composable
fun PhotoCropHarness(portrait: Boolean) {
    // Remembered so the bitmap is painted once, not on each recomposition; it may be null.
    val fixture = remember { fixtureBitmap(portrait) }
    val ctx = LocalContext.current
    // A full-size background composed before the sheet.
    Box(Modifier.fillMaxSize().background(AppColors.bg))
    // When the fixture could not be created, only the background is shown.
    fixture?.let {
        // Each applied crop replaces the previous output file; if renderCrop returns null, nothing
        // is written.
        PhotoCropSheet(bitmap = it, portrait = false, onDismiss = {}, onApply = { r -> PhotoCodec.renderCrop(it, r)?.let { b -> File(ctx.filesDir, "photocrop-output.jpg").writeBytes(b) } })
    }
}
