/*
 * Checks that a refused licence from LicenseAuthManager.authenticate reaches the listener's
 * onError, never its onSuccess, and clears the mini-map licence flag. NavCore gets the application
 * context first, and the main looper is idled so posted callbacks run before the asserts.
 */
package com.baidu.navisdk.adapter.impl.base

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.baidu.navcore.NavCore
import com.baidu.navisdk.adapter.IBNLicenseListener
import com.baidu.navisdk.comapi.setting.BNSettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseAuthManagerTest {

    @Test
    fun refusedLicenceReachesTheListenerAndTurnsTheMiniMapOff() {
        NavCore.getInstance().setContext(ApplicationProvider.getApplicationContext())
        // Set to true beforehand, so the final assertFalse shows that the refusal turned the flag
        // off.
        BNSettingManager.setMiniMapLicense(true)
        var error: Int? = null
        var granted: Boolean? = null
        LicenseAuthManager.getInstance().authenticate("token", "ticket", object : IBNLicenseListener {
            override fun onSuccess(ok: Boolean) { granted = ok }
            override fun onError(errorCode: Int, msg: String?) { error = errorCode }
        })
        // Runs whatever was posted to the main looper, so the listener has been called by now.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(error)
        assertEquals(null, granted)
        assertFalse(BNSettingManager.isMiniMapLicense())
    }
}
