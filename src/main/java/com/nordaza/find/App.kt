/*
 * Initializes the Baidu map SDK from the Application's onCreate each time the process starts.
 */
package com.nordaza.find

import android.app.Application

import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        initMapSdk()
    }

    private fun initMapSdk() {
        SDKInitializer.initialize(this)
        // Map coordinates are exchanged as BD09LL latitude/longitude.
        SDKInitializer.setCoordType(CoordType.BD09LL)
    }
}
