/*
 * Process-wide singleton that carries one LiveData Int, which other code assigns.
 */
package com.nordaza.find.livedata

import androidx.lifecycle.LiveData

class IntegerHolder private constructor() {

    /**
     * Reading before assignment throws an exception.
     */
    lateinit var integerValue: LiveData<Int>

    companion object {
        private val holder = IntegerHolder()

        val instance: IntegerHolder
            get() = holder
    }

}
