/*
 * Sends debug, warning and error messages to Logcat under one shared tag, but only while the
 * private enabled flag is true.
 */
package com.nordaza.find.util

import android.util.Log

// 调试日志开关
private var enabled = false

fun logDebug(msg: String) {
    if (enabled){
        Log.d("find_devices", msg)
    }
}

fun logWarning(msg: String) {
    if (enabled){
        Log.w("find_devices", msg)
    }
}

fun logError(msg: String) {
    if (enabled){
        Log.e("find_devices", msg)
    }
}
