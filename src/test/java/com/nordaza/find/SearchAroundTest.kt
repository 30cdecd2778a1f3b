/*
 * Drives the search page. Refresh asks to enable Bluetooth when it is off and scans when it is on.
 * The list shows named devices in the order found, with their distances, and turning Bluetooth off
 * empties it. Last-seen times also carry over to the next start.
 */
package com.nordaza.find

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.*
import android.content.Intent
import android.os.Looper
import android.view.View
import com.nordaza.find.activities.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// BluetoothReceiver's 8 s discovery rule then runs on Robolectric's clock
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.nordaza.find.receivers"])
class SearchAroundTest {
    private val phone = device("00:11:22:33:44:01", "小米手机", PHONE_SMART, paired = true)
    private val headset = device("00:11:22:33:44:02", "AirPods", AUDIO_VIDEO_WEARABLE_HEADSET)

    @Test
    fun refreshScansAndListsTheNamedDevicesFoundUntilBluetoothIsTurnedOff() {
        val main = startMain()
        val refresh = main.findViewById<View>(R.id.search_btn_refresh)
        val loading = main.findViewById<View>(R.id.search_loading)
        refresh.performClick()
        assertFalse(adapter.isDiscovering)
        // Bluetooth is off, so refresh only asks to enable it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivity.action)

        shadowOf(adapter).setEnabled(true)
        refresh.performClick()
        assertTrue(adapter.isDiscovering)
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        assertEquals(View.GONE, refresh.visibility)
        assertEquals(View.VISIBLE, loading.visibility)

        found(phone, -60)
        found(headset, -75)
        // A device without a name is not listed.
        found(device("00:11:22:33:44:03", "", PHONE_SMART), -40)
        assertEquals(listOf("小米手机", "现在", "2.51 米", "AirPods", "现在", "10.00 米") + tabs, main.shownTexts())
        found(headset, -50)
        // A second result for the headset updates its row in place, and rows keep the order found
        // rather than being sorted by distance.
        assertEquals(listOf("小米手机", "现在", "2.51 米", "AirPods", "现在", "1.00 米") + tabs, main.shownTexts())

        // Nine seconds passes the receiver's eight-second rule before the finished broadcast
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(View.VISIBLE, refresh.visibility)
        assertEquals(View.GONE, loading.visibility)

        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // Bluetooth turning off clears the list, leaving only the tab labels.
        assertEquals(tabs, main.shownTexts())
    }

    @Test
    fun lastSeenTimesAreSavedOnStopAndShownOnTheNextStart() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        found(phone, -60)
        // Stopping the first activity saves the phone's online time.
        first.pause().stop().destroy()

        val main = startMain()
        main.findViewById<View>(R.id.main_tab_devices).performClick()
        idle()
        // The next start shows that saved time as just now.
        assertEquals(listOf("小米手机", "刚刚") + tabs, main.shownTexts())
    }
}
