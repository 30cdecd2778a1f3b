/*
 * Wraps a Bluetooth device and an rssi value as a Parcelable. writeToParcel and the Parcel
 * constructor use the same field order, and CREATOR sends unparcelling back to that constructor.
 */
package com.nordaza.find.beans

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

class BluetoothBean : Parcelable {

    val device: BluetoothDevice
    val rssi: Int

    constructor(device: BluetoothDevice, rssi: Int) {
        this.device = device
        this.rssi = rssi
    }

    /**
     * Reads in the order writeToParcel writes: the device first, then rssi.
     */
    constructor(parcel: Parcel) {
        device = parcel.readParcelable(BluetoothDevice::class.java.classLoader)
        rssi = parcel.readInt()
    }

    override fun equals(other: Any?): Boolean {
        // Two beans for the same address are equal even when their rssi values differ.
        return other is BluetoothBean && other.device.address == device.address
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags)
        parcel.writeInt(rssi)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BluetoothBean> = BluetoothBeanCreator()
    }

    class BluetoothBeanCreator : Parcelable.Creator<BluetoothBean> {
        override fun createFromParcel(parcel: Parcel): BluetoothBean {
            return readBean(parcel)
        }

        override fun newArray(size: Int): Array<BluetoothBean?> {
            return createBeanArray(size)
        }

        fun readBean(parcel: Parcel): BluetoothBean {
            return BluetoothBean(parcel)
        }

        fun createBeanArray(size: Int): Array<BluetoothBean?> {
            return arrayOfNulls(size)
        }
    }
}
