/*
 * Checks that the devices page lists only paired devices and reloads on bond broadcasts. A paired
 * device found in this scan is marked as present, with its distance.
 */
package com.nordaza.find

import android.bluetooth.BluetoothClass.Device.*
import android.bluetooth.BluetoothDevice
import android.view.View
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyDevicesTest {

    @Test
    fun pairedDevicesAreListedOnlineWhenFoundAndReloadedWhenABondChanges() {
        val phone = device("00:11:22:33:44:01", "小米手机", PHONE_SMART)
        val main = startMain()
        main.findViewById<View>(R.id.main_tab_devices).performClick()
        idle()
        assertEquals(listOf("暂无已配对的设备") + tabs, main.shownTexts())

        bond(phone)
        bondChanged(phone, BluetoothDevice.BOND_BONDED)
        // Bonded but not yet seen, the phone shows an unknown last-seen time.
        assertEquals(listOf("小米手机", "未知") + tabs, main.shownTexts())

        found(phone, -60)
        found(device("00:11:22:33:44:02", "AirPods", AUDIO_VIDEO_WEARABLE_HEADSET), -50)
        // The unpaired headset stays off this page.
        assertEquals(listOf("小米手机", "现在", "2.51 米") + tabs, main.shownTexts())

        bond(phone, false)
        bondChanged(phone, BluetoothDevice.BOND_NONE)
        assertEquals(listOf("暂无已配对的设备") + tabs, main.shownTexts())
    }
}
