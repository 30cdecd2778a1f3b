package com.nordaza.find.livedata

import android.arch.lifecycle.LiveData

class IntegerHolder private constructor() {

    lateinit var integerValue: LiveData<Int>

    companion object {
        private val holder = IntegerHolder()

        val instance: IntegerHolder
            get() = holder
    }

}
