/*
 * Process-wide singleton that carries one LiveData of a BluetoothBean, which other code assigns.
 */
package com.nordaza.find.livedata

import androidx.lifecycle.LiveData

import com.nordaza.find.beans.BluetoothBean

class BluetoothDeviceHolder private constructor() {

    /**
     * Must be assigned before the first read, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bluetoothDevice: LiveData<BluetoothBean>

    companion object {
        private val holder = BluetoothDeviceHolder()

        val instance: BluetoothDeviceHolder
            get() = holder
    }

}
