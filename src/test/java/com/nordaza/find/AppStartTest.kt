/*
 * Starts the app from its launcher screen and checks that it hands over to MainActivity with all
 * three pages. It also checks that MainActivity requests fine location and opens the app settings
 * when that is refused.
 */
package com.nordaza.find

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.nordaza.find.activities.MainActivity
import com.nordaza.find.fragments.MyDevicesFragment
import com.nordaza.find.fragments.SearchAroundFragment
import com.nordaza.find.fragments.SettingsFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensMainActivityWithItsThreeScreens() {
        val splash = launchApp()
        assertTrue(splash.isFinishing)
        // The launch also sets the map SDK's coordinate type to BD09LL.
        assertEquals(CoordType.BD09LL, SDKInitializer.getCoordType())

        val main = splash.started(MainActivity::class.java).get()
        // Pages are added in the order of MainActivity's tab map: search, devices, settings.
        assertEquals(listOf(SearchAroundFragment::class.java, MyDevicesFragment::class.java, SettingsFragment::class.java),
            main.supportFragmentManager.fragments.map { it.javaClass })
        assertEquals(tabs, main.shownTexts())
    }

    @Test
    fun locationPermissionIsAskedForAndARefusalOpensTheAppSettings() {
        val main = startMain()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // A single denied result is enough to open the app details settings.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
