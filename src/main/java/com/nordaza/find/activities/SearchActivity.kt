/*
 * Tracks one Bluetooth device passed in the launching intent. It restarts discovery on a
 * one-second cycle, and when a found broadcast matches that device it turns the RSSI into a
 * distance label on the radar. For audio/video devices, the play button bonds the device, gets an
 * A2DP proxy and connects through it by reflection. A connected-state broadcast then plays a
 * looping ringtone at maximum music volume, routed over Bluetooth SCO. Receivers live between
 * onStart and onStop, and onDestroy restores the audio settings captured at creation and drops the
 * A2DP link.
 */
package com.nordaza.find.activities

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nordaza.find.R
import com.nordaza.find.base.BaseActivity
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.util.getBluetoothManager
import com.nordaza.find.util.getDistanceFromRssi
import com.nordaza.find.util.getRingBellType
import com.nordaza.find.util.ringtoneIds
import com.nordaza.find.util.logDebug
import com.nordaza.find.util.logError
import com.nordaza.find.util.showToast
import com.nordaza.find.views.RadarView

class SearchActivity : BaseActivity(), MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * Created on first use; playSound resets it before each use, and releaseResources stops and
     * releases it.
     */
    private val mMediaPlayer by lazy(MediaPlayerFactory)

    private val mAudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    private val mBtManager by lazy { getBluetoothManager() }

    private val mFindReceiver by lazy { FindReceiver() }

    private val mA2dpReceiver by lazy { A2dpReceiver() }

    /**
     * Read from the extra "bluetooth_bean", the same key openInfo uses when forwarding the bean to
     * the info screen.
     */
    private val bean by lazy { intent?.extras?.get("bluetooth_bean") as BluetoothBean }

    /**
     * Set by mProfileListener when the A2DP service connects and cleared when it disconnects; null
     * makes playAudio request the proxy instead of playing.
     */
    private var mA2dp: BluetoothA2dp? = null

    /**
     * Snapshot of the audio mode taken in initState and written back by restoreAudioState.
     */
    private var mAudioMode: Int = 0

    private var mScoOn: Boolean = false

    /**
     * -1 means no volume was captured; restoreAudioState only restores values above 0, so a
     * captured volume of 0 is also left unchanged.
     */
    private var mOriginalVolume: Int = -1

    private var mSpeakerOn: Boolean = true

    /**
     * Index into ringtoneIds that selects the raw resource playSound loads.
     */
    private var mSoundIndex: Int = 0

    /**
     * Kept in sync by the A2DP connection-state broadcast; startPlayback refuses to play while it
     * is false.
     */
    private var mA2dpConnected: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun isTransparentStatusBarEnabled() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initState()
    }

    private fun initState() {
        if (bean == null) {
            showToast("数据获取失败，请重试")
            finish()
            return
        }

        // Captured before any playback so restoreAudioState can undo the changes playSound makes.
        mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        mAudioMode = mAudioManager.mode
        mScoOn = mAudioManager.isBluetoothScoOn
        mSpeakerOn = mAudioManager.isSpeakerphoneOn

        mSoundIndex = getRingBellType()

        setupViews()
        // Queues the first discovery pass one second later; the runnable then keeps reposting
        // itself.
        scheduleDiscovery()
    }

    override fun onStart() {
        super.onStart()

        // Paired with the unregister calls in onStop, so found and A2DP broadcasts are not handled
        // while the screen is stopped.
        registerReceivers()
    }

    private fun setupViews() {
        //更新距离视图的提示
        updateDistanceHint(bean.rssi)
        findViewById<TextView>(R.id.search_tv_title).text = bean.device.name
        logDebug("majorDevice: ${bean.device.bluetoothClass.majorDeviceClass}, device: ${bean.device.bluetoothClass.deviceClass}")
        // The play button is shown and wired only for devices whose major class is audio/video.
        when (BluetoothClass.Device.Major.AUDIO_VIDEO == bean.device.bluetoothClass.majorDeviceClass) {
            true -> {
                findViewById<TextView>(R.id.btn_play_audio).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btn_play_audio).setOnClickListener(this)
            }
            else -> findViewById<TextView>(R.id.btn_play_audio).visibility = View.GONE
        }
        findViewById<TextView>(R.id.btn_find).setOnClickListener(this)

        findViewById<ImageView>(R.id.search_iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.search_iv_info).setOnClickListener(this)
    }

    private fun updateDistanceHint(rssi: Int) {
        // The distance comes back as text; it is parsed as a float to pick the hint: above 0 and
        // below 2 is very close, 2 up to 5 is close, and anything else, including 0 or negative,
        // is slightly far. For example, "3.4" gives the close hint.
        val distance = getDistanceFromRssi(rssi)
        findViewById<RadarView>(R.id.v_radar).setCenterText(distance + "米")

        val dis = distance.toFloat()
        findViewById<TextView>(R.id.tv_distance_hint).text = resources.getString(
                if (dis > 0 && dis < 2) R.string.hint_very_close
                else if (dis >= 2 && dis < 5) R.string.hint_close
                else R.string.slightly_far)
    }

    //注册蓝牙广播
    private fun registerReceivers() {
        val a2dpFilter = IntentFilter()
        a2dpFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        a2dpFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
        a2dpFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        // SCO state updates share this receiver because playSound routes audio over SCO.
        registerReceiver(mA2dpReceiver, a2dpFilter)

        val findFilter = IntentFilter()
        findFilter.addAction(BluetoothDevice.ACTION_FOUND)
        registerReceiver(mFindReceiver, findFilter)
    }

    /**
     * 当蓝牙信号强度发生改变，信号变强了，表明用户在靠近我们的目标设备
     * 信号变弱了，表明用户已经远离了我们的目标设备
     */
    private fun onBeanChanged(bean: BluetoothBean) {
        //设备相同，信号强度发生改变
        if (this.bean == bean) {
            // Only a bean equal to the tracked one (by BluetoothBean equality) updates the view;
            // other devices are ignored.
            logDebug("更新【${this.bean.device.name}】到距离信息")
            updateDistanceHint(bean.rssi)
            //取消蓝牙扫描
            mBtManager.adapter.cancelDiscovery()
            //延迟1s后再次开始扫描
            findViewById<TextView>(R.id.search_tv_title).removeCallbacks(mDiscoveryRunnable)
            // Any pending pass is removed before reposting, so a steady stream of matches keeps
            // pushing the next discovery back by one second.
            findViewById<TextView>(R.id.search_tv_title).postDelayed(mDiscoveryRunnable, 1000)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.search_iv_back -> finish()
            R.id.search_iv_info -> openInfo()
            R.id.btn_find -> stopFind()
            R.id.btn_play_audio -> playAudio()
        }
    }

    private fun openInfo() {
        val intent = Intent(this, BluetoothInfoActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("bluetooth_bean", bean)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Starts discovery only if none is running, then reposts itself. It runs every second until
     * removed by stopFind, onDestroy or onBeanChanged.
     */
    private val mDiscoveryRunnable = Runnable {
        if (!mBtManager.adapter.isDiscovering) {
            mBtManager.adapter.startDiscovery()
        }
        scheduleDiscovery()
    }

    private fun stopFind() {
        // Removing the runnable before finishing stops further discovery passes from being queued.
        findViewById<TextView>(R.id.search_tv_title).removeCallbacks(mDiscoveryRunnable)
        finish()
    }

    private fun playAudio() {
        // On the first tap it bonds and requests the proxy; the listener connects, and sound
        // starts from the connection broadcast rather than from here. Later taps go straight to
        // startPlayback.
        if (mA2dp == null) {
            bean.device.createBond()
            mBtManager.adapter.getProfileProxy(this, mProfileListener, BluetoothProfile.A2DP)
        } else {
            startPlayback()
        }
    }

    private fun startPlayback() {
        // Plays only when the link is connected and the device is not already streaming A2DP
        // audio.
        if (mA2dpConnected && !mA2dp!!.isA2dpPlaying(bean.device)) {
            playSound()
        } else {
            logDebug("playAudio fail, is playing...")
        }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
    }

    override fun onStop() {
        super.onStop()
        // Must mirror registerReceivers in onStart, since each receiver is registered exactly once
        // per start.
        unregisterReceiver(mFindReceiver)
        unregisterReceiver(mA2dpReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed here so no discovery pass is posted after the activity is gone.
        findViewById<TextView>(R.id.search_tv_title).removeCallbacks(mDiscoveryRunnable)
        releaseResources()
    }

    private fun releaseResources() {
        restoreAudioState()
        if (mA2dp != null) {
            disconnectDevice(bean.device, mA2dp!!)
        }
        mBtManager.adapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp)
        mMediaPlayer.stop()
        mMediaPlayer.release()
    }

    private fun restoreAudioState() {
        // Skips the volume when it was never captured (-1) or was 0.
        if (mOriginalVolume > 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, 0)
        }

        mAudioManager.let {
            it.mode = mAudioMode
            it.isBluetoothScoOn = mScoOn
            it.isSpeakerphoneOn = mSpeakerOn
            // Ends the SCO connection started by playSound after the mode and routing flags are
            // put back.
            it.stopBluetoothSco()
        }
    }

    private fun scheduleDiscovery() {
        findViewById<TextView>(R.id.search_tv_title).postDelayed(mDiscoveryRunnable, 1000)
    }

    private fun setDevicePriority(device: BluetoothDevice, proxy: BluetoothA2dp, priority: Int) {
        try {
            // Looks up setPriority(BluetoothDevice, int) on the proxy's runtime class; any lookup
            // or invocation exception is logged, not rethrown.
            val m = proxy.javaClass.getDeclaredMethod("setPriority", BluetoothDevice::class.java,
                    Int::class.javaPrimitiveType)
            m.isAccessible = true
            m.invoke(proxy, device, priority)
        } catch (e: Exception) {
            logError("setPriority exception: $e")
        }

    }

    private fun connectDevice(device: BluetoothDevice, proxy: BluetoothA2dp) {
        try {
            // Same reflective pattern for connect; a failure only logs, so no connection broadcast
            // and no playback will follow.
            val m = proxy.javaClass.getDeclaredMethod("connect", BluetoothDevice::class.java)
            m.isAccessible = true
            m.invoke(proxy, device)
        } catch (e: Exception) {
            logError("connectA2dp exception: $e")
        }

    }

    private fun disconnectDevice(device: BluetoothDevice, proxy: BluetoothA2dp) {
        // Priority is dropped to 0 before disconnecting, the reverse of the 100 set on connect.
        setDevicePriority(device, proxy, 0)
        try {
            val m = proxy.javaClass.getDeclaredMethod("disconnect", BluetoothDevice::class.java)
            m.isAccessible = true
            m.invoke(proxy, device)
        } catch (e: Exception) {
            logError("disConnectA2dp exception: $e")
        }

    }

    //region A2dp监听
    @SuppressWarnings("ServiceCast")
    //隐藏A2dp的初始化连接方法
    private val mProfileListener = object : BluetoothProfile.ServiceListener {
        override fun onServiceDisconnected(profile: Int) {
            logDebug("A2dp service disconnected, profile $profile .")
            if (profile == BluetoothProfile.A2DP) {
                // Clearing the proxy makes the next play tap request a new one.
                mA2dp = null
            }
        }

        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            if (profile == BluetoothProfile.A2DP) {
                logDebug("A2dp service connected.")
                mA2dp = proxy as BluetoothA2dp

                // 可以自定义优先级高点
                setDevicePriority(bean.device, mA2dp!!, 100)
                connectDevice(bean.device, mA2dp!!)
            }
        }
    }

    private fun playSound() {
        // The volume is captured only when nothing is playing, so a repeat call during playback
        // does not save the already-maximised volume as the original.
        if (!mMediaPlayer.isPlaying) mOriginalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        val maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)

        // Communication mode with SCO on and the speakerphone off sends the sound to the Bluetooth
        // device instead of the phone speaker.
        mAudioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        mAudioManager.isBluetoothScoOn = true
        mAudioManager.startBluetoothSco()
        mAudioManager.isSpeakerphoneOn = false

        // Builds an android.resource URI from the package name and the selected ringtone id.
        val uri = Uri.parse("android.resource://$packageName/${ringtoneIds[mSoundIndex]}")

        mMediaPlayer.reset()
        mMediaPlayer.setOnPreparedListener(this)
        mMediaPlayer.setDataSource(this@SearchActivity, uri)
        mMediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                showToast("播放失败，错误码 $what")
                return false
            }
        })
        // Loops until releaseResources stops and releases the player.
        mMediaPlayer.isLooping = true
        mMediaPlayer.prepare()
        mMediaPlayer.start()
    }
    //endregion

    //region 蓝牙广播接收器

    private inner class FindReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val device = intent!!.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // Short.MIN_VALUE is used when the broadcast carries no RSSI.
            val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
            val bean = BluetoothBean(device, rssi.toInt())

            onBeanChanged(bean)
        }
    }

    private inner class A2dpReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Dispatches on the action; intents with other or null actions are ignored.
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> handleConnectionState(intent!!)
                BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED -> handlePlayingState(intent!!)
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> handleScoState(intent!!)
            }
        }

        private fun handleScoState(intent: Intent) {
            // Only the connected and connecting states are logged; disconnected, error and unknown
            // (-1) states do nothing.
            when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                }
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> logDebug("SCO_AUDIO_STATE_CONNECTED")
                AudioManager.SCO_AUDIO_STATE_CONNECTING -> logDebug("SCO_AUDIO_STATE_CONNECTING")
                AudioManager.SCO_AUDIO_STATE_ERROR -> {
                }
            }
        }

        private fun handlePlayingState(intent: Intent) {
            logDebug("onA2dpPlayingStateChanged state: ${intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING)}")
        }

        private fun handleConnectionState(intent: Intent) {
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
            logDebug("onA2dpConnectionStateChanged state: $state")

            // Connected sets the flag and starts the sound; any other state, including connecting,
            // clears the flag.
            when (BluetoothProfile.STATE_CONNECTED == state) {
                true -> {
                    mA2dpConnected = true
                    playSound()
                }
                else -> mA2dpConnected = false
            }
        }
    }

    //endregion
}
