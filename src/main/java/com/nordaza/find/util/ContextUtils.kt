/*
 * Helpers for toasts, Bluetooth service access, sound choice, per-address locations, online times,
 * permissions, the settings screen, unbonding, signal-based distance and relative time text. Each
 * get/save pair shares one private preference file name and key, so both sides must change
 * together.
 */
package com.nordaza.find.util

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.PermissionChecker
import android.widget.Toast

import com.google.gson.Gson
import com.nordaza.find.R

import java.text.SimpleDateFormat
import java.util.HashMap

import kotlin.math.abs
import kotlin.math.pow

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.getBluetoothManager(): BluetoothManager {
    return this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
}

/**
 * Both this array and ringtoneNames hold 20 entries, so one index fits both.
 */
val ringtoneIds = arrayOf(
        R.raw.default_audio,
        R.raw.alarm_1,
        R.raw.alarm_2,
        R.raw.alarm_3,
        R.raw.alarm_4,
        R.raw.air_defense_alarm,
        R.raw.police_car,
        R.raw.ambulance,
        R.raw.car_whistle,
        R.raw.engine_sound,
        R.raw.duck,
        R.raw.meow,
        R.raw.cock_crow,
        R.raw.gun,
        R.raw.dididi,
        R.raw.electronic_alarm,
        R.raw.dingding,
        R.raw.radar,
        R.raw.raido_wave,
        R.raw.trumpet
)

val ringtoneNames = arrayOf(
        "默认音效", "警报1", "警报2", "警报3", "警报4", "防空警报",
        "警车", "救护车", "汽车鸣笛", "发动机",
        "鸭叫", "猫叫", "公鸡打鸣", "枪声",
        "滴滴", "电子滴滴", "叮叮", "雷达", "电波", "小号"
)

/**
 * Returns 0 until a type is first stored.
 */
fun Context.getRingBellType(): Int {
    val spf = this.getSharedPreferences("index_ring_bell", Context.MODE_PRIVATE)
    return spf.getInt("type_ring_bell", 0)
}

fun Context.setRingBellType(ringBellType: Int) {
    this.getSharedPreferences("index_ring_bell", Context.MODE_PRIVATE)
            .edit().putInt("type_ring_bell", ringBellType).apply()
}

/**
 * Stored text is keyed by the device address; an address with no entry yields the empty default.
 */
fun Context.getBluetoothLocation(mac: String): String {
    val sp = this.getSharedPreferences("bluetooth_location", Context.MODE_PRIVATE)
    return sp.getString(mac, "")
}

fun Context.saveBluetoothLocation(mac: String, latLngStr: String) {
    this.getSharedPreferences("bluetooth_location", Context.MODE_PRIVATE).edit()
            .putString(mac, latLngStr).apply()
}

/**
 * Serializes the whole map to JSON and overwrites any previous value, so callers must pass the
 * complete set each time.
 */
fun Context.saveOnlineTimes(map: HashMap<String, Long>) {
    val jsonStr = Gson().toJson(map)
    getSharedPreferences("time_onLine", Context.MODE_PRIVATE)
            .edit().putString("time_onLine", jsonStr).apply()
}

fun Activity.openAppSettings() {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.data = Uri.fromParts("package", this.packageName, null)
    // Request code 1002 lets onActivityResult recognise the return from this screen.
    this.startActivityForResult(intent, 1002)
}

fun Context.hasPermission(permission: String): Boolean {
    return PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

fun BluetoothDevice.removeBond() {
    try {
        // removeBond is reached by reflection; any failure is only logged, so the caller cannot
        // tell whether unbonding happened.
        val removeBondMethod = BluetoothDevice::class.java.getDeclaredMethod("removeBond")
        removeBondMethod.isAccessible = true
        removeBondMethod.invoke(this)
    } catch (e: Exception) {
        logError("${e.message}")
    }
}

// 根据信号强度估算距离
fun getDistanceFromRssi(rssi: Int): String {
    // Distance is 10^((|rssi| - 50) / 25): -50 gives 1.00, -75 gives 10.00 and -40 gives 0.40, so
    // stronger signals yield smaller values.
    val distance = 10.toDouble().pow((abs(rssi) - 50) / 25.0)
    return String.format("%.2f", distance)
}

fun formatTimeAgo(time: Long): String {
    val currentTime = System.currentTimeMillis()
    // Future and non-positive times both return the same placeholder.
    if (time > currentTime) {
        return "未知"
    }
    if (time <= 0) {
        return "未知"
    }

    val aMinute = 60 * 1000L
    val anHour = 60 * aMinute
    val aDay = 24 * anHour
    val aWeek = 7 * aDay // 七天前
    val diff = currentTime - time

    return when {
        diff < aMinute -> "刚刚"
        diff < 2 * aMinute -> "1分钟前"
        // Integer division truncates, so 45.9 minutes shows 45; 50 to 89 minutes all show the
        // one-hour label.
        diff < 50 * aMinute -> "${diff / aMinute}分钟前"
        diff < 90 * aMinute -> "1小时前"
        diff < aDay -> "${diff / anHour}小时前"
        diff < aWeek -> "${diff / aDay}天前"
        else -> {
            // From seven days on, the absolute date is shown, formatted in the default time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            dateFormat.format(time)
        }
    }

}
