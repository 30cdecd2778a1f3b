/*
 * Singleton that parses a JSON map of String to Long stored in SharedPreferences and publishes it
 * through one LiveData. setSharedPreferences must be called before loadOnlineTimes, because the
 * preferences field is lateinit.
 */
package com.nordaza.find.livedata

import androidx.lifecycle.MutableLiveData
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.HashMap

class OnlineTimeHolder private constructor() {
    private val onlineTimes = MutableLiveData<HashMap<String, Long>>()
    private lateinit var sharedPreferences: SharedPreferences

    companion object {
        private val holder = OnlineTimeHolder()
        val instance: OnlineTimeHolder
            get() = holder
    }

    fun loadOnlineTimes(): MutableLiveData<HashMap<String, Long>> {
        // A missing key gives an empty string, which Gson parses to null, so the published value
        // may be null.
        val string = sharedPreferences.getString("time_onLine", "")
        val type = object : TypeToken<HashMap<String, Long>>() {}.type
        val fromJson = Gson().fromJson<HashMap<String, Long>>(string, type)
        // setValue must run on the main thread.
        onlineTimes.value = fromJson
        // Every call returns the same LiveData instance.
        return onlineTimes
    }

    fun setSharedPreferences(sharedPreferences: SharedPreferences) {
        this.sharedPreferences = sharedPreferences
    }
}
