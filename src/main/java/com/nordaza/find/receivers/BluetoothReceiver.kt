/*
 * Turns Bluetooth adapter and device broadcasts into LiveData streams: adapter state codes, each
 * named device found, the list of devices seen in a scan, and bond-state changes. Discovery start
 * clears the collected list. Discovery finish publishes the list if the scan ran over 8 seconds
 * and otherwise discards it. An ACL connection, a completed bond, or finding an already-bonded
 * device starts a Baidu location request, and a one-shot listener stores the fix under the device
 * MAC. onReceive must run before any location request, because it stores the context and creates
 * the client.
 */
package com.nordaza.find.receivers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.beans.StateBean
import com.nordaza.find.util.logDebug
import com.nordaza.find.util.saveBluetoothLocation

class BluetoothReceiver : BroadcastReceiver() {

    /**
     * Codes published here: 0 off, 1 turning on, 2 on, 3 turning off, 4 discovery started, 5
     * discovery finished.
     */
    private val bluetoothStateLazy = lazy { MutableLiveData<Int>() }
    private val discoveryLazy = lazy { MutableLiveData<BluetoothBean>() }

    private val aliveLazy = lazy { MutableLiveData<List<BluetoothBean>>() }

    private val bondStateLazy = lazy { MutableLiveData<StateBean>() }
    /**
     * Wall-clock milliseconds at discovery start, used to measure how long the scan ran when it
     * finishes.
     */
    private var discoveryStartTime: Long = 0

    /**
     * Named devices gathered during the current scan; duplicates are not filtered, so a device
     * reported twice appears twice.
     */
    private val aliveListLazy = lazy { arrayListOf<BluetoothBean>() }

    fun getBluetoothState(): LiveData<Int> {
        return getBluetoothStateData()
    }

    fun getFoundBean(): LiveData<BluetoothBean> {
        return getDiscoveryData()
    }

    /**
     * Sets the current collected list as the value before returning, so a caller gets the devices
     * seen so far even mid-scan.
     */
    fun getAliveDevices(): LiveData<List<BluetoothBean>> {
        getAliveData().value = getAliveBluetoothList()
        return getAliveData()
    }

    fun getBondStateChange(): LiveData<StateBean> {
        return getBondStateChangeData()
    }

    /**
     * Both fields are set on the first onReceive; startLocation and the listener dereference them
     * with !!, so they need that call first.
     */
    private var context: Context? = null
    private var locationClient: LocationClient? = null

    /**
     * One listener is built per location request and carries that device MAC. Given lat 31.2 and
     * lon 121.5, it saves "31.2-121.5-" followed by the address text. It then unregisters itself
     * and stops the shared client, which also halts updates for any other listener still
     * registered.
     */
    inner class BluetoothLocationListener(private val mac: String) : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // A null fix leaves the listener registered, so it waits for the next periodic fix.
            if (location == null) {
                return
            }
            val str = location.latitude.toString() + "-" + location.longitude.toString() + "-" + location.addrStr
            context!!.saveBluetoothLocation(mac, str)
            locationClient!!.unRegisterLocationListener(this)
            locationClient!!.stop()
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        this.context = context
        if (locationClient == null) {
            locationClient = LocationClient(context)
        }
        when (intent?.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> handleStateChanged(intent!!)

            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                discoveryStartTime = System.currentTimeMillis()
                // 4: discovery started
                getBluetoothStateData().value = 4
                getAliveBluetoothList().clear()
            }

            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                // Example: a scan started at t=0 and finishing at 8001 ms is published with state
                // 5; one finishing at 3000 ms is cleared, nothing is published, and the state
                // stays 4.
                if (System.currentTimeMillis() - discoveryStartTime > 8000) {
                    // 5: discovery finished
                    getBluetoothStateData().value = 5
                    getAliveData().value = getAliveBluetoothList()
                } else {
                    getAliveBluetoothList().clear()
                }
            }

            BluetoothDevice.ACTION_FOUND -> handleDeviceFound(intent!!)

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device = intent!!.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                startLocation(device.address)

                logDebug("ACTION_ACL_CONNECTED")
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                logDebug("ACTION_ACL_DISCONNECTED")
            }

            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> handleBondStateChanged(intent!!)

        }

    }

    /**
     * 配对状态改变
     */
    private fun handleBondStateChanged(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // A missing extra yields 0, which matches no branch below, so the bean is posted with
        // whatever state StateBean starts with.
        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)

        val stateBean = StateBean(device.name)

        // Bond codes published: 6 none, 7 bonding, 8 bonded; only the bonded case also requests a
        // location.
        when (bondState) {
            BluetoothDevice.BOND_BONDING -> {
                stateBean.state = 7
            }

            BluetoothDevice.BOND_NONE -> {
                stateBean.state = 6
            }

            BluetoothDevice.BOND_BONDED -> {
                stateBean.state = 8
                startLocation(device.address)
            }
        }
        getBondStateChangeData().value = stateBean
    }

    /**
     * 蓝牙状态改变
     */
    private fun handleStateChanged(intent: Intent) {
        // A missing extra defaults to STATE_OFF and is published as 0.
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
        when (state) {
            BluetoothAdapter.STATE_OFF -> {
                getBluetoothStateData().value = 0
            }

            BluetoothAdapter.STATE_TURNING_OFF -> {
                getBluetoothStateData().value = 3
            }

            BluetoothAdapter.STATE_ON -> {
                getBluetoothStateData().value = 2
            }

            BluetoothAdapter.STATE_TURNING_ON -> {
                getBluetoothStateData().value = 1
            }
        }
    }

    /**
     * 发现设备
     */
    private fun handleDeviceFound(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // A missing RSSI becomes Short.MIN_VALUE, -32768, in the bean.
        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)

        // Unnamed devices are neither published nor collected, but the bonded check below still
        // applies to them.
        if (!TextUtils.isEmpty(device.name)) {
            val bluetoothBean = BluetoothBean(device, rssi.toInt())
            getDiscoveryData().value = bluetoothBean
            getAliveBluetoothList().add(bluetoothBean)
        }

        if (device.bondState == BluetoothDevice.BOND_BONDED && context != null) {
            startLocation(device.address)
        }
    }

    /**
     * Each call replaces the client options and registers one more listener on the same client.
     * The 5000 ms scan span makes fixes repeat until a listener stops the client. Coordinates use
     * the bd09ll system, and the Wi-Fi cache timeout works out to 300000 ms.
     */
    private fun startLocation(address: String) {
        val option: LocationClientOption = LocationClientOption()
        option.setOpenGps(true)
        option.setCoorType("bd09ll")
        option.setScanSpan(5000)
        option.setIsNeedAddress(true)
        option.setIsNeedLocationDescribe(true)
        option.setNeedDeviceDirect(false)
        option.setIgnoreKillProcess(true)
        option.setWifiCacheTimeOut(5 * 60 * 1000)
        option.setEnableSimulateGps(false)
        option.isNeedAltitude=false
        locationClient!!.locOption = option
        locationClient!!.registerLocationListener(BluetoothLocationListener(address))
        locationClient!!.start()
    }

    private fun getBluetoothStateData(): MutableLiveData<Int> {
        return bluetoothStateLazy.value
    }

    private fun getDiscoveryData(): MutableLiveData<BluetoothBean> {
        return discoveryLazy.value
    }

    private fun getAliveData(): MutableLiveData<List<BluetoothBean>> {
        return aliveLazy.value
    }

    private fun getBondStateChangeData(): MutableLiveData<StateBean> {
        return bondStateLazy.value
    }

    private fun getAliveBluetoothList(): ArrayList<BluetoothBean> {
        return aliveListLazy.value
    }

    companion object {
        /**
         * Lists every action onReceive handles; the receiver must be registered with this filter
         * to see those events.
         */
        fun createIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND)
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            return intentFilter
        }
    }
}
