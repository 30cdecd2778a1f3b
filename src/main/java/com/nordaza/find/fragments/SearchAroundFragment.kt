package com.nordaza.find.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.nordaza.find.R
import com.nordaza.find.adapters.BluetoothListAdapter
import com.nordaza.find.util.saveOnlineTimes
import com.nordaza.find.viewmodel.BluetoothViewModel
import kotlinx.android.synthetic.main.fragment_search.view.*
import java.util.HashMap

class SearchAroundFragment : Fragment() {

    //蓝牙列表Adapter
    private val mBluetoothAdapter: BluetoothListAdapter by lazy {
        BluetoothListAdapter(context!!)
    }

    private val mViewModel: BluetoothViewModel by lazy {
        ViewModelProviders.of(activity!!).get(BluetoothViewModel::class.java)
    }
    //刷新按钮
    private var mRefreshBtn: ImageView? = null

    //加载动画
    private var mLoadingAnim: ProgressBar? = null

    interface RefreshCallback {
        fun setTransparentStatusBar()
    }

    private var callback: RefreshCallback? = null

    private var viewCache: HashMap<*, *>? = null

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
        mViewModel.bluetoothDeviceLiveData.observe(this.viewLifecycleOwner, Observer {
            it!!.run {

                lastSeen[this.device.address] = System.currentTimeMillis()

                mBluetoothAdapter.addOnlineDevice(this)
            }
        })

        mViewModel.statusLiveData.observe(this.viewLifecycleOwner, Observer {
            it?.run {
                when (this) {
                    0 -> resetAdapter()
                    4 -> showLoading()
                    5 -> hideLoading()
                }
            }
        })

        mViewModel.onlineDevicesLiveData.observe(this.viewLifecycleOwner, Observer {
            it!!.run {
                mBluetoothAdapter.setOnlineDevices(this)
            }
        })

        mViewModel.localTimesLiveData.observe(this.viewLifecycleOwner, Observer {
            it?.run {
                lastSeen.putAll(it)
            }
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
        view.list_bluetooth.layoutManager = layoutManager
        view.list_bluetooth.adapter = mBluetoothAdapter
        view.list_bluetooth.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))

        mRefreshBtn = view.search_btn_refresh

        mLoadingAnim = view.search_loading

        mRefreshBtn!!.setOnClickListener {
            callback?.setTransparentStatusBar()
        }
    }


    override fun onStop() {
        super.onStop()
        saveOnlineTimes(context!!, lastSeen)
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

    fun clear() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clear()
    }
}
