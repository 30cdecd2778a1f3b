/*
 * Shows the phone's bonded Bluetooth devices in a swipeable list and keeps it current from a view
 * model shared across the activity. onCreateView inflates the layout, wires the list to the
 * adapter and loads bonded devices, then subscribes to the view model. Each event then updates the
 * adapter: it adds a device, replaces the online list, merges last-seen times, or clears and
 * reloads. The fragment keeps lastSeenTimes itself and hands it to the adapter as device address
 * to millisecond timestamp.
 */
package com.nordaza.find.fragments

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nordaza.find.R
import com.nordaza.find.adapters.BluetoothListAdapter
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.util.getBluetoothManager
import com.nordaza.find.viewmodel.BluetoothViewModel
import com.nordaza.find.views.SwipeRecyclerView

class MyDevicesFragment : Fragment() {

    private val mBluetoothAdapter: BluetoothListAdapter by lazy {
        BluetoothListAdapter(context!!)
    }
    /**
     * Scoped to the activity, so every fragment of that activity asking for BluetoothViewModel
     * gets the same instance and LiveData.
     */
    private val mViewModel: BluetoothViewModel by lazy {
        ViewModelProviders.of(activity!!).get(BluetoothViewModel::class.java)
    }
    private lateinit var mParent: View
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Belongs to the fragment rather than its view, so times gathered before onDestroyView are
     * still present when the view is rebuilt.
     */
    private val lastSeenTimes: HashMap<String, Long> = HashMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mParent = inflater.inflate(R.layout.fragment_my_devices, container, false)
        // Must follow the inflate, since setupRecyclerView and loadBondedDevices read the lateinit
        // mParent.
        setupRecyclerView()
        observeViewModel()
        return mParent
    }

    private fun observeViewModel() {
        // Observers are bound to the view lifecycle, so they detach in onDestroyView and are
        // registered anew in each onCreateView. Devices that are not bonded are ignored here.
        getViewModel().getDevice().observe(viewLifecycleOwner, Observer{
            it?.run {
                if (this.device.bondState == BluetoothDevice.BOND_BONDED) {
                    lastSeenTimes[this.device.address] = System.currentTimeMillis()
                    getAdapter().addOnlineDevice(this)
                }
            }
        })
        getViewModel().getStatus().observe(viewLifecycleOwner, Observer {
            if (it == 0) {
                clearAdapter()
            }
        })
        getViewModel().getDeviceList().observe(viewLifecycleOwner, Observer {
            getAdapter().setOnlineDevices(it!!)
        })
        getViewModel().getTimeMap().observe(viewLifecycleOwner, Observer {
            // Incoming times are merged into the fragment's own map rather than replacing it, and
            // that same map object is what the adapter receives.
            it?.run { this@MyDevicesFragment.lastSeenTimes.putAll(it) }
            getAdapter().setLocalTimeMap(this@MyDevicesFragment.lastSeenTimes)
        })
        getViewModel().getConnectionState().observe(viewLifecycleOwner, Observer{
            // Either of these states rebuilds the list from the system's current bonded set.
            if (it!!.state == 8 || it.state == 6) {
                loadBondedDevices()
            }
        })
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context!!)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        mParent.findViewById<SwipeRecyclerView>(R.id.my_devices_list).apply {
            this.layoutManager = layoutManager
            adapter = this@MyDevicesFragment.getAdapter()
            addItemDecoration(DividerItemDecoration(this@MyDevicesFragment.context!!, DividerItemDecoration.VERTICAL))
        }
        loadBondedDevices()
    }

    private fun loadBondedDevices() {
        // Clearing first keeps a reload from duplicating entries already in the adapter.
        clearAdapter()
        val bluetoothAdapter = mParent.context.getBluetoothManager().adapter
        val devices: Set<BluetoothDevice> = bluetoothAdapter.bondedDevices
        if (devices.count() > 0) {
            for (device in devices) {
                val item = BluetoothBean(device, 0)
                getAdapter().addDevice(item)
            }
            // A non-empty bonded set shows the list and hides the empty text, and an empty set
            // does the reverse.
            mParent.findViewById<SwipeRecyclerView>(R.id.my_devices_list).visibility = View.VISIBLE
            mParent.findViewById<TextView>(R.id.my_devices_tv_none).visibility = View.GONE
        } else {
            mParent.findViewById<SwipeRecyclerView>(R.id.my_devices_list).visibility = View.GONE
            mParent.findViewById<TextView>(R.id.my_devices_tv_none).visibility = View.VISIBLE
        }
    }

    private fun clearAdapter() {
        getAdapter().clearDevices()
    }

    private fun getAdapter(): BluetoothListAdapter {
        return mBluetoothAdapter
    }

    private fun getViewModel(): BluetoothViewModel {
        return mViewModel
    }

    fun clearViewCache() {
        viewCache?.run { this.clear() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
