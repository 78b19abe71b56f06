/*
 * Walks the vehicle picker through a catalog served by the server, and the profile page's edit
 * flow. Saving puts the vehicle into ProfileStore's profile and its plate into VehicleDetailStore
 * under the vehicle's id, which both tests read back.
 */
package cn.galnevia.app.ui.me

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.Vehicle
import cn.galnevia.app.data.VehicleDetailStore
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A8: a vehicle picked from the served catalog (brand → category → model) is saved with its plate. */
@RunWith(AndroidJUnit4::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class GarageJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun addsAVehicleFromTheCatalogWithItsPlate() {
        MeJobHost.login("13900000601")
        var done = false
        MeJobHost.show { VehiclePickerBody(onDone = { done = true }, onDismiss = {}) }
        // The catalog arrives asynchronously, so the first brand is awaited before any tap.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("本田")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("本田").performClick()
        rule.onNodeWithText("街车").performClick()
        rule.onNodeWithText("CB650R").performClick()
        // 省 opens the province picker; the chosen province becomes the plate's prefix, so 浙 plus
        // A12345 is saved as 浙A12345.
        rule.onNodeWithText("省").performClick()
        rule.onNodeWithText("浙").performClick()
        // C12345 is the plate field's hint text, which is how the empty field is found.
        rule.onNode(hasSetTextAction() and hasText("C12345")).performTextInput("A12345")
        rule.onNode(hasText("保存") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(3_000) { done }
        // single also checks that exactly one CB650R was added.
        val v = ProfileStore.profile.vehicles.single { it.model == "CB650R" }
        assertEquals("本田" to "街车", v.brand to v.category)
        assertEquals("浙A12345", VehicleDetailStore.get(v.id)?.plate)
    }

    @Test fun editsASavedVehicleFromTheProfilePage() {
        MeJobHost.login("13900000602")
        val v = Vehicle(brand = "本田", category = "街车", model = "CB400F")
        // The vehicle is put into the profile directly, with no catalog step, so only the edit
        // path is exercised.
        ProfileStore.save(ProfileStore.profile.copy(vehicles = listOf(v)))
        MeJobHost.show { ProfileScreen(onBack = {}, onOpenLogin = {}) }
        rule.onNodeWithText("本田 CB400F").performScrollTo().performClick()
        rule.waitUntil(3_000) { rule.onAllNodes(hasText("确认车辆")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("省").performClick()
        rule.onNodeWithText("苏").performClick()
        rule.onNode(hasSetTextAction() and hasText("C12345")).performTextInput("E54321")
        rule.onNode(hasText("保存") and hasClickAction()).performScrollTo().performClick()
        // The edit keeps the vehicle's id: 苏 plus E54321 is stored as 苏E54321 under v.id.
        rule.waitUntil(3_000) { VehicleDetailStore.get(v.id)?.plate == "苏E54321" }
        // Editing adds no second vehicle: the list still holds only v.
        assertEquals(listOf(v.id), ProfileStore.profile.vehicles.map { it.id })
    }
}
