/*
 * Backs a swipeable RecyclerView list of Bluetooth devices, keeping an ordered list of all known
 * beans plus a separate set of those currently online. Callers push devices in through the add and
 * set methods, which upsert into the list and notify only the affected rows. Binding then reads
 * bond state, online membership and a map of last offline times keyed by device address. Tapping a
 * row opens a search screen for online devices or a location screen for offline ones, and the
 * swipe menu either starts pairing or asks before unpairing. setLocalTimeMap must be called before
 * any offline row is bound or tapped, since the map is lateinit.
 */
package com.nordaza.find.adapters

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.nordaza.find.R
import com.nordaza.find.activities.LocationActivity
import com.nordaza.find.activities.SearchActivity
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.util.formatTimeAgo
import com.nordaza.find.util.getDistanceFromRssi
import com.nordaza.find.util.logDebug
import com.nordaza.find.util.removeBond
import com.nordaza.find.views.SwipeRecyclerView

/**
 * 蓝牙设备列表适配器
 */
class BluetoothListAdapter(private val context: Context) : RecyclerView.Adapter<BluetoothListAdapter.ViewHolder>(), SwipeRecyclerView.SwipeItemListener {

    /**
     * 设备列表
     */
    private val mData: ArrayList<BluetoothBean> = ArrayList<BluetoothBean>()

    /**
     * 本地在线设备列表
     */
    private val onlineDevices: ArrayList<BluetoothBean> = ArrayList<BluetoothBean>()

    /**
     * 本地设备离线时间
     */
    private lateinit var mLocalTimeMap: HashMap<String, Long>

    /**
     * 创建item的ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false, so RecyclerView adds the row to the parent itself instead of the
        // inflater doing it.
        val container = LayoutInflater.from(context).inflate(R.layout.layout_bluetooth_item, parent, false)
        return ViewHolder(container)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * 绑定数据下标
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = mData[position]
        holder.nameView.text = bean.device.name

        // The major class is checked first, so any computer gets the computer icon whatever its
        // subclass. Other devices need an exact deviceClass match for phone, headset or watch, and
        // otherwise fall back to the generic icon.
        holder.typeIcon.setImageResource(when {
            bean.device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.COMPUTER -> {
                R.drawable.icon_compute
            }

            else -> when (bean.device.bluetoothClass.deviceClass) {
                BluetoothClass.Device.PHONE_SMART -> {
                    R.drawable.icon_phone
                }

                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET -> {
                    R.drawable.icon_headset
                }

                BluetoothClass.Device.WEARABLE_WRIST_WATCH -> {
                    R.drawable.icon_watch
                }

                else -> {
                    R.drawable.icon_bluetooth
                }
            }
        })

        // The label and colour follow the same bond-state test that onItemMenuClick uses, so the
        // shown action matches what a swipe-menu tap does.
        if (bean.device.bondState == BluetoothDevice.BOND_BONDED){
            holder.menuView.text = "删除"
            holder.menuView.setBackgroundResource(R.color.menu_red)
        } else {
            holder.menuView.text = "添加"
            holder.menuView.setBackgroundResource(R.color.menu_green)
        }

        // Membership is tested with the bean's equals, so a different bean instance still counts
        // as online if it compares equal.
        if (onlineDevices.contains(bean)){
            // 在线
            holder.onlineTagView.setBackgroundResource(R.drawable.green_dot)
            holder.onlineTimeView.text = "现在"
            holder.rssiView.visibility = View.VISIBLE
            holder.rssiView.text = "${getDistanceFromRssi(bean.rssi)} 米"
        } else {
            // 离线
            holder.onlineTagView.setBackgroundResource(R.drawable.gray_dot)
            // An offline row shows the time since the last recorded time for this address, or the
            // unknown label when the map has no entry. Reading the map throws if setLocalTimeMap
            // was never called.
            holder.onlineTimeView.text = mLocalTimeMap[bean.device.address]?.let { formatTimeAgo(it) } ?: "未知"
            holder.rssiView.visibility = View.GONE
        }
    }

    /**
     * 添加设备
     */
    fun addDevice(bean: BluetoothBean){
        // This is an upsert. An equal bean already in the list is replaced in place, so its row
        // rebinds with the new data instead of being duplicated; new beans are appended at the
        // end.
        if (!mData.contains(bean)) {
            mData.add(bean)
            notifyItemInserted(mData.size - 1)
        } else {
            val index = mData.indexOf(bean)
            mData[index] = bean
            notifyItemChanged(index)
        }
    }

    /**
     * 添加在线设备
     */
    fun addOnlineDevice(bean: BluetoothBean){
        // The online set keeps the first equal instance, while mData takes the newest one, so rows
        // bind with the latest bean and its rssi.
        if (!onlineDevices.contains(bean)){
            onlineDevices.add(bean)
        }

        if (!mData.contains(bean)) {
            mData.add(bean)
            notifyItemInserted(mData.size - 1)
        } else {
            val index = mData.indexOf(bean)
            mData[index] = bean
            notifyItemChanged(index)
        }
    }

    /**
     * 设置本地设备的离线时间
     */
    fun setLocalTimeMap(map: HashMap<String, Long>){
        mLocalTimeMap = map
    }

    /**
     * 清空设备数据
     */
    fun clearDevices(){
        mData.clear()
        notifyDataSetChanged()
    }

    /**
     * 设置在线设备
     */
    fun setOnlineDevices(list: List<BluetoothBean>){
        // Skips all work when nothing was online and nothing is online now.
        if (list.isEmpty() && onlineDevices.isEmpty()) return
        onlineDevices.clear()
        onlineDevices.addAll(list)

        // Only rows missing from the new online set are refreshed, which flips them to offline.
        // For example, with mData [A, B, C] and list [B], rows 0 and 2 are notified and B's row
        // keeps its current binding.
        mData.forEachIndexed{ index, item ->
            if (!onlineDevices.contains(item)) {
                notifyItemChanged(index)
                logDebug("离线：${item.device.name}")
            }
        }
    }

    /**
     * 打开搜索界面
     */
    private fun openSearchActivity(bean: BluetoothBean){
        val intent = Intent(context, SearchActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("bluetooth_bean", bean)
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

    /**
     * 打开位置界面
     */
    private fun openLocationActivity(bean: BluetoothBean, onlineTime: Long){
        val intent = Intent(context, LocationActivity::class.java)
        intent.putExtra("bluetooth_mac", bean.device.address)
        intent.putExtra("bluetooth_name", bean.device.name)
        intent.putExtra("online_time", onlineTime)
        context.startActivity(intent)
    }

    override fun onItemClick(position: Int) {
        val bean = mData[position]
        // 根据设备是否在线，切换界面
        if (onlineDevices.contains(bean)){
            openSearchActivity(bean)
        } else {
            // -1 is passed when no offline time is recorded for this address.
            openLocationActivity(bean, mLocalTimeMap[bean.device.address] ?: -1)
        }
    }

    override fun onItemMenuClick(position: Int) {
        val device = mData[position].device
        // createBond only starts pairing asynchronously; the row label changes only when the row
        // is next bound.
        if (device.bondState == BluetoothDevice.BOND_BONDED){
            // 已配对设备，点击删除
            showRemoveDialog(device)
        } else {
            // 未配对设备，点击添加
            device.createBond()
        }
    }

    /**
     * 显示删除设备提示窗口
     */
    private fun showRemoveDialog(device: BluetoothDevice){
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        AlertDialog.Builder(context).setTitle("提示")
            .setMessage("是否要移除蓝牙【${device.name}】？")
            .setCancelable(false)
            .setPositiveButton("移除",
                DeviceRemoveListener(device))
            .setNegativeButton("取消", DismissListener)
            .create().show()
    }

    /**
     * 蓝牙删除监听
     */
    private class DeviceRemoveListener(private val device: BluetoothDevice) : DialogInterface.OnClickListener {
        /**
         * Closes the dialog first, then unpairs through the removeBond extension.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
            device.removeBond()
        }
    }

    /**
     * 取消窗口监听
     */
    private object DismissListener : DialogInterface.OnClickListener{
        /**
         * A single stateless instance serves every dialog.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Each view is looked up once per holder, and the !! makes a layout that lacks one of these
     * ids fail at creation time.
     */
    inner class ViewHolder(private val parent: View): RecyclerView.ViewHolder(parent){
        // bluetooth item容器
        val container: ConstraintLayout = parent.findViewById<ConstraintLayout>(R.id.bt_item_container)!!
        // 設備类型图标
        val typeIcon: ImageView = parent.findViewById<ImageView>(R.id.tv_bluetooth_type)!!
        // 蓝牙名字
        val nameView: TextView = parent.findViewById<TextView>(R.id.tv_bluetooth_name)!!
        // 信号强度
        val rssiView: TextView = parent.findViewById<TextView>(R.id.tv_rssi)!!
        // 侧滑按钮
        val menuView: TextView = parent.findViewById<TextView>(R.id.item_menu)!!
        // 在线状态标记
        val onlineTagView: View = parent.findViewById<View>(R.id.v_online_tag)!!
        // 在线时间提示
        val onlineTimeView: TextView = parent.findViewById<TextView>(R.id.tv_online_time)!!
    }
}
