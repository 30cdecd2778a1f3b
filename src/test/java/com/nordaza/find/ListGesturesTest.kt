/*
 * Checks row gestures. A tap opens the find screen for a device seen in this scan and the location
 * screen for an offline paired one. A swipe shows a menu that pairs an unpaired device directly
 * but asks before unpairing a paired one.
 */
package com.nordaza.find

import android.bluetooth.BluetoothClass.Device.*
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.nordaza.find.activities.LocationActivity
import com.nordaza.find.activities.SearchActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListGesturesTest {
    private val phone = device("00:11:22:33:44:01", "小米手机", PHONE_SMART, paired = true)
    private val watch = device("00:11:22:33:44:02", "手表", WEARABLE_WRIST_WATCH, paired = true)

    @Test
    fun aTapOpensTheFindScreenForAnOnlineDeviceAndTheMapForAnOfflineOne() {
        val main = startMain()
        main.findViewById<View>(R.id.main_tab_devices).performClick()
        found(phone, -60)
        val list = main.findViewById<RecyclerView>(R.id.my_devices_list)

        list.tap("小米手机")
        // −60 dBm is about 2.51 m, which gets the near hint.
        assertEquals(listOf("小米手机", "设备离您很近了", "停止查找"), main.started(SearchActivity::class.java).get().shownTexts())

        list.tap("手表")
        val location = shadowOf(main).nextStartedActivity
        assertEquals(LocationActivity::class.java.name, location.component!!.className)
        assertEquals(watch.address, location.getStringExtra("bluetooth_mac"))
        assertEquals("手表", location.getStringExtra("bluetooth_name"))
        // The watch was never found, so it has no online time and the extra carries −1.
        assertEquals(-1L, location.getLongExtra("online_time", 0))
    }

    @Test
    fun aSwipeShowsTheMenuThatPairsOrAsksBeforeUnpairing() {
        val headset = device("00:11:22:33:44:03", "AirPods", AUDIO_VIDEO_WEARABLE_HEADSET)
        val main = startMain()
        found(headset, -50)
        found(phone, -60)
        val list = main.findViewById<RecyclerView>(R.id.list_bluetooth)

        list.swipe("AirPods")
        assertTrue(main.shownTexts().contains("添加"))
        list.tapMenu("AirPods")
        // Pairing from the menu needs no confirmation.
        assertEquals(BluetoothDevice.BOND_BONDED, headset.bondState)

        list.swipe("小米手机")
        list.tapMenu("小米手机")
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("是否要移除蓝牙【小米手机】？", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button closes the dialog and keeps the bond.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(BluetoothDevice.BOND_BONDED, phone.bondState)

        list.swipe("小米手机")
        list.tapMenu("小米手机")
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Only the positive button removes the bond.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(BluetoothDevice.BOND_NONE, phone.bondState)
    }
}
