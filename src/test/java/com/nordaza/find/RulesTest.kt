/*
 * Pins down three rules: how a past time is told as a relative label, how signal strength becomes
 * a distance, and which numbers BluetoothReceiver publishes for adapter, bond and discovery
 * events.
 */
package com.nordaza.find

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass.Device.*
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.nordaza.find.receivers.BluetoothReceiver
import com.nordaza.find.util.formatTimeAgo
import com.nordaza.find.util.getDistanceFromRssi
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun timeAgoIsToldInTheLargestUnitAndAsADateAfterAWeek() {
        val now = System.currentTimeMillis()
        val minute = 60_000L
        // Times in the future and the zero time both give the unknown label.
        assertEquals("未知", formatTimeAgo(now + 60 * minute))
        assertEquals("未知", formatTimeAgo(0))
        assertEquals("刚刚", formatTimeAgo(now - 30_000))
        assertEquals("1分钟前", formatTimeAgo(now - 90_000))
        assertEquals("49分钟前", formatTimeAgo(now - 49 * minute))
        // 80 minutes shows as 1 hour, so the label uses the largest whole unit, rounded down.
        assertEquals("1小时前", formatTimeAgo(now - 80 * minute))
        assertEquals("5小时前", formatTimeAgo(now - 5 * 60 * minute - 1000))
        assertEquals("6天前", formatTimeAgo(now - 6 * 24 * 60 * minute - 1000))
        val old = now - 8 * 24 * 60 * minute
        // Eight days back gives the formatted date instead of a day count.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").format(old), formatTimeAgo(old))
    }

    @Test
    fun distanceGrowsTenfoldForEach25DbOfSignalBelowMinus50() {
        // The expected values fit 10^((−50 − rssi)/25) to two decimals: −75 gives 10^1 and −25
        // gives 10^−1.
        assertEquals("1.00", getDistanceFromRssi(-50))
        assertEquals("10.00", getDistanceFromRssi(-75))
        assertEquals("0.10", getDistanceFromRssi(-25))
    }

    @Test
    fun receiverTellsAdapterAndBondStatesAndDropsAShortDiscovery() {
        val app = RuntimeEnvironment.getApplication()
        val receiver = BluetoothReceiver()
        val state = receiver.getBluetoothState()
        // Adapter states OFF, TURNING_ON, ON and TURNING_OFF become 0 to 3; a finished discovery
        // becomes 4 below.
        for ((adapterState, value) in listOf(BluetoothAdapter.STATE_OFF to 0, BluetoothAdapter.STATE_TURNING_ON to 1,
                BluetoothAdapter.STATE_ON to 2, BluetoothAdapter.STATE_TURNING_OFF to 3)) {
            receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, adapterState))
            assertEquals(value, state.value)
        }

        val phone = device("00:11:22:33:44:01", "小米手机", PHONE_SMART)
        val bond = receiver.getBondStateChange()
        // Bond states become 7 for bonding, 8 for bonded and 6 for none, and each one carries the
        // device name.
        for ((bondState, value) in listOf(BluetoothDevice.BOND_BONDING to 7, BluetoothDevice.BOND_BONDED to 8, BluetoothDevice.BOND_NONE to 6)) {
            receiver.onReceive(app, Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, phone).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState))
            assertEquals(value, bond.value!!.state)
            assertEquals("小米手机", bond.value!!.name)
        }

        val alive = receiver.getAliveDevices()
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        receiver.onReceive(app, Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        assertEquals(phone, receiver.getFoundBean().value!!.device)
        // The discovery finishes right after starting, so the found device is not kept in the
        // alive list.
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(4, state.value)
        assertTrue(alive.value!!.isEmpty())
    }
}
