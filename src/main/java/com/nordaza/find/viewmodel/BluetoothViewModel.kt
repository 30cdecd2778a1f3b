package com.nordaza.find.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.beans.StateBean
import com.nordaza.find.livedata.BluetoothDeviceHolder
import com.nordaza.find.livedata.BluetoothListHolder
import com.nordaza.find.livedata.DeviceBeanHolder
import com.nordaza.find.livedata.IntegerHolder
import com.nordaza.find.livedata.OnlineTimeHolder

/**
 * 蓝牙数据ViewModel，从各个Holder中读取BluetoothReceiver的数据
 */
class BluetoothViewModel : ViewModel() {

    /**
     * 发现的设备
     */
    fun getDevice(): LiveData<BluetoothBean> = BluetoothDeviceHolder.instance.bluetoothDevice

    /**
     * 蓝牙和扫描状态
     */
    fun getStatus(): LiveData<Int> = IntegerHolder.instance.integerValue

    /**
     * 在线设备列表
     */
    fun getDeviceList(): LiveData<List<BluetoothBean>> = BluetoothListHolder.instance.bluetoothList

    /**
     * 本地保存的设备在线时间
     */
    fun getTimeMap(): LiveData<HashMap<String, Long>> = OnlineTimeHolder.instance.loadOnlineTimes()

    /**
     * 配对状态
     */
    fun getConnectionState(): LiveData<StateBean> = DeviceBeanHolder.instance.deviceBean
}
