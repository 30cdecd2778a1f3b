/*
 * Shows the last known location and time of a Bluetooth device whose mac, name and online time
 * arrive as intent extras. The stored location for that mac is split into latitude, longitude and
 * a place label, then shown as a map marker with a caption. Tapping the mask view over the map
 * opens MapActivity with the same mac and name. The time caption is refreshed every 5 seconds by a
 * runnable that reposts itself until onDestroy removes it, and the MapView lifecycle is forwarded
 * from onResume, onPause and onDestroy.
 */
package com.nordaza.find.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.nordaza.find.R
import com.nordaza.find.base.BaseActivity
import com.nordaza.find.util.formatTimeAgo
import com.nordaza.find.util.getBluetoothLocation

class LocationActivity : BaseActivity() {

    /**
     * Resolved on first use inside initViews, which runs only after super.onCreate.
     */
    private val baiduMap by lazy {
        findViewById<MapView>(R.id.location_bmapView).map
    }
    private val mac by lazy {
    intent.getStringExtra("bluetooth_mac")
    }
    private val name by lazy {
        intent.getStringExtra("bluetooth_name")

    }
    private val latLng by lazy {
        getBluetoothLocation(mac)
    }
    /**
     * Defaults to -1 when the extra is absent, and any value of 0 or less is shown as the
     * unknown-time text.
     */
    private val onlineTime by lazy {
        intent.getLongExtra("online_time", -1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        findViewById<MapView>(R.id.location_bmapView).apply {
            showZoomControls(false)
        }
        findViewById<ImageView>(R.id.location_iv_back).apply {
            setOnClickListener {
                finish()
            }
        }
        if (!TextUtils.isEmpty(name)) {
            findViewById<TextView>(R.id.location_tv_title).apply {
                text = name
            }
        }

        // The string is read as dash-separated parts, so "30.5-114.3-Library" gives latitude 30.5,
        // longitude 114.3 and the caption label "Library".
        if (!TextUtils.isEmpty(latLng)) {
            val latLngs = latLng.split("-")
            val latitude = latLngs[0].toDouble()
            val longitude = latLngs[1].toDouble()
            val mLatLng = LatLng(latitude, longitude)
            findViewById<TextView>(R.id.location_tv_recent_location).apply {
                text = "地点:【${latLngs[2]}】附近"
            }
            // Centres the map on the device at zoom level 20.
            val mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(mLatLng, 20f)
            baiduMap.animateMapStatus(mapStatusUpdate)
            val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)
            val overlayOptions = MarkerOptions().position(mLatLng).icon(bitmap)
            baiduMap.addOverlay(overlayOptions)

            // Clicks are turned off after the first tap so repeated taps start only one
            // MapActivity, and onResume turns them back on.
            findViewById<View>(R.id.location_view_mask).apply {
                setOnClickListener {
                    startMapActivity()
                    isClickable = false
                }
            }
        } else {
            findViewById<TextView>(R.id.location_tv_recent_location).apply {
                text = "设备最近一次出现的地点：未知"
            }
        }

        if (onlineTime <= 0) {
            findViewById<TextView>(R.id.location_tv_recent_time).apply {
                text = "设备最近一次出现的时间：未知"
            }
        } else {
            findViewById<TextView>(R.id.location_tv_recent_time).apply {
                // Posts one run of the updater, which then reschedules itself every 5000 ms so the
                // relative time text keeps advancing.
                post(mRecentTimeUpdater)
            }
        }
    }

    /**
     * A property initializer, so it already exists when initViews posts it during onCreate.
     */
    private val mRecentTimeUpdater = Runnable {
        findViewById<TextView>(R.id.location_tv_recent_time).apply {
            text = "设备最近一次出现的时间：${formatTimeAgo(onlineTime)}"
        }
        scheduleRecentTimeUpdate()
    }

    private fun scheduleRecentTimeUpdate() {
        findViewById<TextView>(R.id.location_tv_recent_time).apply {
            postDelayed(mRecentTimeUpdater, 5000)
        }
    }

    private fun startMapActivity() {
        val mapIntent = Intent(this@LocationActivity, MapActivity::class.java).apply {
            putExtra("bluetooth_mac", mac)
            putExtra("bluetooth_name", name)
        }
        startActivity(mapIntent)
    }

    override fun onResume() {
        findViewById<MapView>(R.id.location_bmapView).onResume()
        super.onResume()
        // Re-enables the mask after returning from MapActivity.
        findViewById<View>(R.id.location_view_mask).isClickable = true
    }

    override fun onPause() {
        findViewById<MapView>(R.id.location_bmapView).onPause()
        super.onPause()
    }

    override fun onDestroy() {
        findViewById<MapView>(R.id.location_bmapView).onDestroy()
        // Removing the callback ends the self-rescheduling loop; without it, updates would keep
        // being posted after destruction.
        findViewById<TextView>(R.id.location_tv_recent_time).removeCallbacks(mRecentTimeUpdater)
        super.onDestroy()
    }

    override fun getLayoutId() = R.layout.activity_location
    override fun isTransparentStatusBarEnabled() = true
}
