/*
 * Process-wide singleton that carries one LiveData of a StateBean, which other code assigns.
 */
package com.nordaza.find.livedata

import androidx.lifecycle.LiveData

import com.nordaza.find.beans.StateBean

class DeviceBeanHolder private constructor() {

    /**
     * Reading before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var deviceBean: LiveData<StateBean>

    companion object {
        private val holder = DeviceBeanHolder()

        val instance: DeviceBeanHolder
            get() = holder
    }

}
