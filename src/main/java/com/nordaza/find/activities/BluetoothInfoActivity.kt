/*
 * Shows the details of one Bluetooth device passed in the launching intent and lets the user pair
 * or unpair it. onCreate reads the bean, fills in the name and a category label, and shows Add or
 * Delete based on the current bond state. Between onStart and onStop, a receiver listens for
 * bond-state broadcasts, refreshes the buttons and shows progress toasts. The click handlers set
 * bondRequested, which tells the receiver whether BOND_NONE means a failed pairing or a finished
 * unpairing.
 */
package com.nordaza.find.activities

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nordaza.find.R
import com.nordaza.find.base.BaseActivity
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.util.removeBond
import com.nordaza.find.util.showToast

class BluetoothInfoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set true when the user taps Add and false when they tap Delete; it is read only when a
     * BOND_NONE broadcast arrives, to pick between the failure toast and the unbonded toast.
     */
    private var bondRequested = false
    private val receiver: BondStateReceiver by lazy { BondStateReceiver() }
    /**
     * Resolved on first access, in checkBean, from the "bluetooth_bean" extra; every later read
     * reuses that same instance.
     */
    private val bean: BluetoothBean by lazy {
        intent?.extras?.get("bluetooth_bean") as BluetoothBean
    }

    private inner class BondStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // 绑定状态发生变化时收到这个广播
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Defaults to 0 if the extra is missing, which matches none of the three
                    // branches below, so nothing is updated or shown.
                    val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)
                    when (bondState) {
                        BluetoothDevice.BOND_BONDING -> showToast(
                            "正在绑定" + device.name + "，请稍候..."
                        )
                        BluetoothDevice.BOND_BONDED -> {
                            updateButtons(device)
                            showToast(
                                "绑定" + device.name + "完成"
                            )
                        }
                        // Example: the user taps Add, pairing is rejected and the state falls back
                        // to BOND_NONE with bondRequested true, so the failure toast shows; after
                        // Delete the flag is false and the unbonded toast shows.
                        BluetoothDevice.BOND_NONE -> {
                            updateButtons(device)
                            if (bondRequested) {
                                showToast(
                                    "无法绑定" + device.name
                                )
                            } else {
                                showToast(
                                    "已取消绑定" + device.name
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Runs before bindViews, which reads bean.device for the labels and buttons.
        checkBean()
        bindViews()
    }

    private fun checkBean() {
        if (bean == null) {
            showToast("数据获取失败，请重试")
            finish()
        }
    }

    private fun bindViews() {
        findViewById<TextView>(R.id.info_device_name).text = bean.device.name
        findViewById<TextView>(R.id.info_device_type).text =
            when (bean.device.bluetoothClass.majorDeviceClass) {
                BluetoothClass.Device.Major.COMPUTER -> "电脑"
                else -> when (bean.device.bluetoothClass.deviceClass) {
                    BluetoothClass.Device.PHONE_SMART -> "智能手机"
                    BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> "蓝牙耳机"
                    BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE -> "麦克风"
                    BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER -> "音响设备"
                    BluetoothClass.Device.WEARABLE_WRIST_WATCH -> "智能手表"
                    else -> "未知"
                }
            }
        updateButtons(bean.device)
        findViewById<TextView>(R.id.info_btn_delete).setOnClickListener(this)
        findViewById<TextView>(R.id.info_btn_add).setOnClickListener(this)
        findViewById<ImageView>(R.id.info_iv_back).setOnClickListener(this)
    }

    /**
     * Exactly one of Add and Delete is visible: Delete only when the device is bonded, and Add
     * while it is bonding or unbonded.
     */
    private fun updateButtons(device: BluetoothDevice) {
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            findViewById<TextView>(R.id.info_btn_add).visibility = View.GONE
            findViewById<TextView>(R.id.info_btn_delete).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.info_btn_add).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_btn_delete).visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregisterReceiver in onStop, so bond broadcasts are handled only while the
        // activity is started.
        registerBondReceiver()
    }

    private fun registerBondReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        registerReceiver(receiver, intentFilter)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.info_btn_add -> createBond()
            R.id.info_btn_delete -> removeBond()
            R.id.info_iv_back -> finish()
        }
    }

    private fun createBond() {
        // Set before the bond call so that any BOND_NONE broadcast from this attempt sees the new
        // value.
        bondRequested = true
        bean.device.createBond()
    }

    private fun removeBond() {
        // Cleared before the call so that the resulting BOND_NONE broadcast is reported as an
        // unbonding, not a failure.
        bondRequested = false
        bean.device.removeBond()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    override fun getLayoutId(): Int = R.layout.activity_info
    override fun isTransparentStatusBarEnabled() = true
}
