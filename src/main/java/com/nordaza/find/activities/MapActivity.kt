/*
 * Shows where a Bluetooth device, identified by the MAC and name passed in the intent, was last
 * seen, on a Baidu map, and can hand off to Baidu Map for a transit route from the phone's current
 * position. setupViews parses the stored location string once to centre the map, drop a marker,
 * show the address and wire the navigation button. The button starts a location request, and the
 * inner listener turns the first fix into a route to the stored point. The MapView's lifecycle
 * calls are forwarded by hand, and the location client is stopped on destroy.
 */
package com.nordaza.find.activities

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan
import com.baidu.mapapi.utils.route.RouteParaOption
import com.nordaza.find.R
import com.nordaza.find.base.BaseActivity
import com.nordaza.find.util.getBluetoothLocation
import com.nordaza.find.util.logDebug
import com.nordaza.find.util.showToast

class MapActivity : BaseActivity() {

    private val mBaiDuMap: BaiduMap by lazy { findViewById<MapView>(R.id.map_bmap_view).map }
    /**
     * Throws on first access if the launching intent lacks this extra.
     */
    internal val mMacStr by lazy { intent.getStringExtra("bluetooth_mac")!! }
    private val mName by lazy { intent.getStringExtra("bluetooth_name") }
    // Stored as "latitude-longitude-address"
    internal val latLng by lazy { getBluetoothLocation(mMacStr) }
    /**
     * Created on first use and shared by startRoutePlan, the listener that unregisters from it,
     * and onDestroy.
     */
    private val mLocationClient by lazy { LocationClient(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        findViewById<MapView>(R.id.map_bmap_view).showZoomControls(false)
        findViewById<ImageView>(R.id.map_iv_back).setOnClickListener {
            finish()
        }
        // Only a non-empty location centres the map and wires the navigation button, so the
        // listener's later parse never sees an empty string.
        if (!TextUtils.isEmpty(latLng)) {
            val latLngArray = latLng.split("-")
            // For a string like "31.2-121.5-Some Road", the parts are latitude 31.2, longitude
            // 121.5 and the address at index 2.
            val ll = LatLng(latLngArray[0].toDouble(), latLngArray[1].toDouble())
            findViewById<TextView>(R.id.map_tv_address).text = "${mName}最近一次出现在：「${latLngArray[2]}」"
            val mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(ll, 20f)
            mBaiDuMap.animateMapStatus(mapStatusUpdate)
            val descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)
            val options = MarkerOptions()
                    .position(ll)
                    .icon(descriptor)
                    .perspective(true)
                    .flat(false)
            mBaiDuMap.addOverlay(options)
            findViewById<TextView>(R.id.map_btn_navigation).setOnClickListener { startRoutePlan() }
        } else {
            logDebug("Map activity latlng is null")
        }
    }

    internal fun startRoutePlan() {
        showToast("正在规划路线，请稍候...")
        // bd09ll asks for coordinates in Baidu's own system, matching the LatLng used on the map.
        // A scan span below 1000 requests a single fix. The Wi-Fi cache timeout is 5 * 60 * 1000 =
        // 300000 ms.
        val option = LocationClientOption().apply {
            setOpenGps(true)
            coorType = "bd09ll"
            scanSpan = -1
            setIsNeedAddress(true)
            setIsNeedLocationDescribe(true)
            setNeedDeviceDirect(false)
            setIgnoreKillProcess(true)
            setWifiCacheTimeOut(5 * 60 * 1000)
            setEnableSimulateGps(false)
            isNeedAltitude = false
        }
        mLocationClient.run {
            locOption = option
            // Each tap registers a new listener, and each listener unregisters itself on its first
            // non-null fix.
            registerLocationListener(LocationListener())
            start()
        }
    }

    inner class LocationListener: BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // A null fix is skipped, so the listener stays registered for the next one.
            if (location == null) return
            logDebug("MapActivity onReceiveLocation")
            mLocationClient.unRegisterLocationListener(this)
            val startNode = LatLng(location.latitude, location.longitude)
            val latLngArray = latLng.split("-")
            val latLngDest = LatLng(latLngArray[0].toDouble(), latLngArray[1].toDouble())
            val para = RouteParaOption()
                    .startPoint(startNode)
                    .endPoint(latLngDest)
                    .busStrategyType(RouteParaOption.EBusStrategyType.bus_recommend_way)
            try {
                // Any exception while opening the route is shown as a toast with its message
                // instead of ending the activity.
                BaiduMapRoutePlan.openBaiduMapTransitRoute(para, this@MapActivity)
            } catch (e: Exception) {
                showToast("导航失败：${e.message}")
            }
            // Runs whether or not opening the route succeeded.
            BaiduMapRoutePlan.finish(this@MapActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.map_bmap_view).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.map_bmap_view).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mLocationClient.stop()
        findViewById<MapView>(R.id.map_bmap_view).onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_map
    }

    override fun isTransparentStatusBarEnabled(): Boolean {
        return true
    }
}
