/*
 * Hosts the three bottom-tab pages in one container and switches between them by showing one page
 * and hiding the others. It owns a BluetoothReceiver and publishes the receiver's LiveData into
 * the singleton holders before super.onCreate, so pages that read them through BluetoothViewModel
 * find them. The receiver stays registered from onCreate to onDestroy. The activity also asks for
 * fine location, opens the app settings if that is refused, and answers the search page's refresh
 * by starting discovery.
 */
package com.nordaza.find.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.nordaza.find.R
import com.nordaza.find.base.BaseActivity
import com.nordaza.find.fragments.MyDevicesFragment
import com.nordaza.find.fragments.SearchAroundFragment
import com.nordaza.find.fragments.SettingsFragment
import com.nordaza.find.livedata.BluetoothDeviceHolder
import com.nordaza.find.livedata.BluetoothListHolder
import com.nordaza.find.livedata.DeviceBeanHolder
import com.nordaza.find.livedata.IntegerHolder
import com.nordaza.find.livedata.OnlineTimeHolder
import com.nordaza.find.receivers.BluetoothReceiver
import com.nordaza.find.util.getBluetoothManager
import com.nordaza.find.util.hasPermission
import com.nordaza.find.util.openAppSettings

/**
 * 主界面：搜索周边、我的设备、设置三个页面
 */
class MainActivity : BaseActivity(), SearchAroundFragment.RefreshCallback, View.OnClickListener {

    private val receiver = BluetoothReceiver()

    // 底部标签和它对应的页面
    private val tabs = mapOf(
        R.id.main_tab_search to SearchAroundFragment::class.java,
        R.id.main_tab_devices to MyDevicesFragment::class.java,
        R.id.main_tab_settings to SettingsFragment::class.java
    )

    override fun getLayoutId() = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        // 页面通过BluetoothViewModel读取这些Holder，需在页面创建前交给它们
        BluetoothDeviceHolder.instance.bluetoothDevice = receiver.getFoundBean()
        BluetoothListHolder.instance.bluetoothList = receiver.getAliveDevices()
        IntegerHolder.instance.integerValue = receiver.getBluetoothState()
        DeviceBeanHolder.instance.deviceBean = receiver.getBondStateChange()
        // Online times are kept in the private "time_onLine" preferences, which getTimeMap loads
        // through this holder.
        OnlineTimeHolder.instance.setSharedPreferences(getSharedPreferences("time_onLine", Context.MODE_PRIVATE))
        super.onCreate(savedInstanceState)
        registerReceiver(receiver, BluetoothReceiver.createIntentFilter())

        // Pages are added only on a first start. After recreation the fragment manager restores
        // them under the same tags, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            tabs.values.forEach { transaction.add(R.id.main_container, it.newInstance(), it.name) }
            // commitNow makes the pages findable by tag at once, which the !! in showTab on the
            // next line relies on.
            transaction.commitNow()
            showTab(R.id.main_tab_search)
        }
        // Listeners are set on every creation because the tab views are new each time.
        tabs.keys.forEach { findViewById<View>(it).setOnClickListener(this) }

        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1001)
        }
    }

    /**
     * This runs for pages added here and for restored ones, so the refresh callback is wired again
     * after recreation.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is SearchAroundFragment) fragment.setRefreshCallback(this)
    }

    override fun onClick(v: View) {
        showTab(v.id)
    }

    /**
     * Shows the page whose tab id equals id and hides the rest, all in one transaction. It needs
     * all three pages to be added, or the !! throws.
     */
    private fun showTab(id: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        tabs.forEach { (tab, fragment) ->
            val added = supportFragmentManager.findFragmentByTag(fragment.name)!!
            if (tab == id) transaction.show(added) else transaction.hide(added)
        }
        transaction.commit()
    }

    /**
     * 刷新：开始扫描周边设备，蓝牙关闭时请求打开蓝牙
     */
    override fun onRefresh() {
        val adapter = getBluetoothManager().adapter
        if (adapter.isEnabled) {
            adapter.startDiscovery()
        } else {
            // Discovery is not started in this branch; the user has to refresh again once
            // Bluetooth is on.
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any refusal opens the app settings, whatever the request code. An empty result, as from
        // a cancelled request, does nothing.
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            openAppSettings()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
