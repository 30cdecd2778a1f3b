/*
 * Checks how a paired device's last place is saved and shown. On connect, bond or discovery, the
 * phone's last GPS fix and its geocoded district are stored under the device address as
 * latitude-longitude-district. LocationActivity then shows the district, the time and a map
 * marker. MapActivity starts an ACTION_VIEW route by transit from the phone to that place.
 */
package com.nordaza.find

import android.Manifest
import android.bluetooth.BluetoothClass.Device.*
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.MapView
import com.nordaza.find.activities.LocationActivity
import com.nordaza.find.activities.MapActivity
import com.nordaza.find.util.getBluetoothLocation
import com.nordaza.find.util.saveBluetoothLocation
import com.nordaza.find.util.saveOnlineTimes
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/**
 * Replaces Geocoder with GeocoderService for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LastSeenPlaceTest.GeocoderService::class])
class LastSeenPlaceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = device("00:11:22:33:44:01", "小米手机", PHONE_SMART, paired = true)

    /** The phone's geocoding service: tells the district of a position. */
    @Implements(Geocoder::class)
    class GeocoderService {
        // Returns one address whose first line depends only on latitude: above 35 gives one
        // district, anything else gives another. Longitude and maxResults are ignored.
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply { setAddressLine(0, if (latitude > 35) "北京市东城区" else "上海市黄浦区") })
    }

    private fun phoneIsAt(latitude: Double, longitude: Double) {
        // Location permission is granted so that the app may read the last known GPS fix set
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /** The user opens My devices and taps the offline phone. */
    private fun openLocation() = startMain().run {
        findViewById<View>(R.id.main_tab_devices).performClick()
        // Lets pending work finish so the devices page has its list before the row is tapped.
        idle()
        findViewById<RecyclerView>(R.id.my_devices_list).tap("小米手机")
        started(LocationActivity::class.java).get()
    }

    @Test
    fun thePhonesPlaceIsRecordedWhenAPairedDeviceConnectsBondsOrIsFound() {
        startMain()
        phoneIsAt(39.9, 116.4)
        // An ACL connection of a paired device records the current fix together with its district.
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone))
        assertEquals("39.9-116.4-北京市东城区", app.getBluetoothLocation(phone.address))
        phoneIsAt(31.2, 121.5)
        bondChanged(phone, BluetoothDevice.BOND_BONDED)
        assertEquals("31.2-121.5-上海市黄浦区", app.getBluetoothLocation(phone.address))
        phoneIsAt(39.8, 116.3)
        found(phone, -60)
        assertEquals("39.8-116.3-北京市东城区", app.getBluetoothLocation(phone.address))
        // Finding another paired device writes under that device's own address, so the phone's
        // record stays at 39.8/116.3.
        phoneIsAt(31.2, 121.5)
        found(device("00:11:22:33:44:04", "手表", WEARABLE_WRIST_WATCH, paired = true), -60)
        assertEquals("39.8-116.3-北京市东城区", app.getBluetoothLocation(phone.address))

        val headset = device("00:11:22:33:44:02", "AirPods", PHONE_SMART)
        // The unpaired headset is found, but no place is stored for it.
        found(headset, -60)
        assertEquals("", app.getBluetoothLocation(headset.address))
    }

    @Test
    fun anOfflineDeviceShowsOnTheMapWhereAndWhenItWasLastSeen() {
        app.saveBluetoothLocation(phone.address, "39.9-116.4-北京市东城区")
        // Last seen three minutes ago gives the 3-minute label.
        app.saveOnlineTimes(hashMapOf(phone.address to System.currentTimeMillis() - 3 * 60_000))
        val location = openLocation()
        assertEquals(listOf("小米手机", "地点:【北京市东城区】附近", "设备最近一次出现的时间：3分钟前"), location.shownTexts())
        val map = location.findViewById<MapView>(R.id.location_bmapView).map
        // The map centres on the saved coordinates at zoom 20 with a single marker.
        assertEquals(listOf(39.9, 116.4, 20.0), listOf(map.center.latitude, map.center.longitude, map.zoom.toDouble()))
        assertEquals(R.drawable.icon_gcoding, map.markers.single().icon.resourceId)

        val time = location.findViewById<TextView>(R.id.location_tv_recent_time)
        // After the text is cleared, five seconds of idling bring it back, so the label is
        // refreshed on a timer of at most five seconds.
        time.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("设备最近一次出现的时间：3分钟前", time.text)
    }

    @Test
    fun withoutASavedPlaceOrTimeBothAreUnknownAndTheMapOpensNothing() {
        val location = openLocation()
        assertEquals(listOf("小米手机", "设备最近一次出现的地点：未知", "设备最近一次出现的时间：未知"), location.shownTexts())
        location.findViewById<View>(R.id.location_view_mask).performClick()
        // With no saved place, tapping the map mask starts no MapActivity. The ?. covers the case
        // where nothing was started at all.
        assertNotEquals(MapActivity::class.java.name, shadowOf(location).nextStartedActivity?.component?.className)
    }

    @Test
    fun theMapScreenRoutesByTransitFromThePhoneToTheLastPlace() {
        app.saveBluetoothLocation(phone.address, "39.9-116.4-北京市东城区")
        val location = openLocation()
        location.findViewById<View>(R.id.location_view_mask).performClick()
        val map = location.started(MapActivity::class.java).get()
        assertEquals(listOf("小米手机最近一次出现在：「北京市东城区」", "导航"), map.shownTexts())
        assertEquals(39.9, map.findViewById<MapView>(R.id.map_bmap_view).map.markers.single().position.latitude, 0.0)

        phoneIsAt(39.8, 116.3)
        map.findViewById<View>(R.id.map_btn_navigation).performClick()
        assertEquals("正在规划路线，请稍候...", ShadowToast.getTextOfLatestToast())
        val route = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        // saddr is the current fix, daddr is the saved place, and dirflg r asks for transit.
        assertEquals(listOf("39.8,116.3", "39.9,116.4", "r"), listOf("saddr", "daddr", "dirflg").map { route.data!!.getQueryParameter(it) })
        shadowOf(map).clearNextStartedActivities()
        map.findViewById<View>(R.id.map_btn_navigation).performClick()
        // Consumes the one activity started by the second tap; the null check below shows that a
        // tap starts only one.
        shadowOf(map).nextStartedActivity
        assertNull(shadowOf(map).nextStartedActivity)
    }
}
