/*
 * Process-wide singleton that carries one LiveData list of BluetoothBean, which other code
 * assigns.
 */
package com.nordaza.find.livedata

import androidx.lifecycle.LiveData

import com.nordaza.find.beans.BluetoothBean

class BluetoothListHolder private constructor() {

    /**
     * Must be assigned before the first read, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bluetoothList: LiveData<List<BluetoothBean>>

    companion object {
        private val holder = BluetoothListHolder()

        val instance: BluetoothListHolder
            get() = holder
    }

}
