/*
 * Lists nearby Bluetooth devices in a vertical list fed by a BluetoothViewModel scoped to the host
 * activity. Observers registered in onCreateView pass single devices and whole device lists to the
 * adapter, and they keep a local map of when each device address was last seen. Status codes from
 * the view model clear the list or swap the refresh button for a progress bar. A tap on the
 * refresh button goes to a callback set by the host, and the last-seen map is saved in onStop.
 */
package com.nordaza.find.fragments

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.nordaza.find.R
import com.nordaza.find.adapters.BluetoothListAdapter
import com.nordaza.find.util.saveOnlineTimes
import com.nordaza.find.viewmodel.BluetoothViewModel
import com.nordaza.find.views.SwipeRecyclerView
import java.util.HashMap

class SearchAroundFragment : Fragment() {

    //蓝牙列表Adapter
    private val mBluetoothAdapter: BluetoothListAdapter by lazy {
        // Built on first use with context!!, so it must first be read while the fragment is
        // attached; initViews is the first place that reads it.
        BluetoothListAdapter(context!!)
    }

    private val mViewModel: BluetoothViewModel by lazy {
        // Scoped to the activity, so every fragment of that activity that asks for this class gets
        // the same instance.
        ViewModelProviders.of(activity!!).get(BluetoothViewModel::class.java)
    }
    //刷新按钮
    private var mRefreshBtn: ImageView? = null

    //加载动画
    private var mLoadingAnim: ProgressBar? = null

    interface RefreshCallback {
        fun onRefresh()
    }

    private var callback: RefreshCallback? = null

    private var viewCache: HashMap<*, *>? = null

    /**
     * Maps a device address to the wall-clock milliseconds of its latest sighting; a device seen
     * at 1000 and then at 5000 keeps 5000.
     */
    private val lastSeen = HashMap<String, Long>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        initViews(view)
        observeViewModel()

        return view
    }

    private fun observeViewModel() {
        // These observers are tied to the view lifecycle, so they are removed with the view and
        // registered again on each onCreateView without stacking up.
        mViewModel.getDevice().observe(this.viewLifecycleOwner, Observer {
            it!!.run {

                lastSeen[this.device.address] = System.currentTimeMillis()

                mBluetoothAdapter.addOnlineDevice(this)
            }
        })

        mViewModel.getStatus().observe(this.viewLifecycleOwner, Observer {
            it?.run {
                // Only 0, 4 and 5 have an effect; any other value leaves the list and the buttons
                // as they are.
                when (this) {
                    0 -> resetAdapter()
                    4 -> showLoading()
                    5 -> hideLoading()
                }
            }
        })

        mViewModel.getDeviceList().observe(this.viewLifecycleOwner, Observer {
            it!!.run {
                mBluetoothAdapter.setOnlineDevices(this)
            }
        })

        mViewModel.getTimeMap().observe(this.viewLifecycleOwner, Observer {
            it?.run {
                // Incoming entries overwrite local ones for the same address, even when the local
                // time is newer.
                lastSeen.putAll(it)
            }
            // This runs even when the emission is null, so the adapter always gets the current
            // merged map.
            mBluetoothAdapter.setLocalTimeMap(lastSeen)
        })
    }

    /**
     * init views
     */
    private fun initViews(view: View) {
        //list
        val layoutManager = LinearLayoutManager(context!!)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        view.findViewById<SwipeRecyclerView>(R.id.list_bluetooth).layoutManager = layoutManager
        view.findViewById<SwipeRecyclerView>(R.id.list_bluetooth).adapter = mBluetoothAdapter
        view.findViewById<SwipeRecyclerView>(R.id.list_bluetooth).addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))

        mRefreshBtn = view.findViewById(R.id.search_btn_refresh)

        mLoadingAnim = view.findViewById(R.id.search_loading)

        mRefreshBtn!!.setOnClickListener {
            // If no callback has been set, a tap does nothing.
            callback?.onRefresh()
        }
    }


    override fun onStop() {
        super.onStop()
        context!!.saveOnlineTimes(lastSeen)
    }

    /**
     * 重置Adapter
     */
    private fun resetAdapter() {
        mBluetoothAdapter.clearDevices()
    }

    /**
     * 显示加载
     */
    private fun showLoading() {
        // The button and the spinner swap, so only one of them shows at a time.
        mRefreshBtn?.visibility = View.GONE
        mLoadingAnim?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        mLoadingAnim?.visibility = View.GONE
        mRefreshBtn?.visibility = View.VISIBLE
    }

    fun setRefreshCallback(callback: RefreshCallback) {
        this.callback = callback
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
