/*
 * Drives the find screen for one headset. Its radar distance and hint follow that device's signal
 * while discovery restarts every second. Playing a ringtone waits for an A2DP connection, and
 * leaving the screen restores the audio. The info screen pairs and unpairs with a toast for each
 * bond change, and device classes map to type labels. The screen is reached by a scan result
 * followed by a tap on the headset's row.
 */
package com.nordaza.find

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothClass.Device.*
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nordaza.find.activities.BluetoothInfoActivity
import com.nordaza.find.activities.SearchActivity
import com.nordaza.find.beans.BluetoothBean
import com.nordaza.find.util.setRingBellType
import com.nordaza.find.views.RadarView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FindDeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val headset = device("00:11:22:33:44:02", "AirPods", AUDIO_VIDEO_WEARABLE_HEADSET)

    /** A scan finds the headset close by and the user taps its row. */
    private fun openFindScreen() = startMain().run {
        found(headset, -50)
        findViewById<RecyclerView>(R.id.list_bluetooth).tap("AirPods")
        started(SearchActivity::class.java)
    }

    /**
     * Advances the paused main looper by one second, running the tasks that fall due in that time,
     * such as the screen's rescan.
     */
    private fun oneSecond() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun radarAndHintFollowTheSignalOfThisDeviceWhileItRescansEverySecond() {
        val search = openFindScreen().get()
        val radar = search.findViewById<RadarView>(R.id.v_radar)
        // At −50 dBm the distance is 10^0 = 1.00 m.
        assertEquals("1.00米", radar.text)
        assertEquals(listOf("AirPods", "设备就在您身边", "播放铃声", "停止查找"), search.shownTexts())
        // Discovery is off when the screen opens, starts after one second, and starts again one
        // second after being cancelled.
        assertFalse(adapter.isDiscovering)
        oneSecond()
        assertTrue(adapter.isDiscovering)
        oneSecond()
        adapter.cancelDiscovery()
        oneSecond()
        assertTrue(adapter.isDiscovering)

        // A result for another address leaves the radar unchanged.
        found(device("00:11:22:33:44:03", "Other", PHONE_SMART), -95)
        assertEquals("1.00米", radar.text)
        found(headset, -62)
        // −62 dBm gives 10^((−50+62)/25) = 10^0.48 ≈ 3.02 m.
        assertEquals("3.02米", radar.text)
        assertEquals("设备离您很近了", search.findViewById<TextView>(R.id.tv_distance_hint).text)
        // A result for this device stops discovery until the next one-second tick.
        assertFalse(adapter.isDiscovering)
        oneSecond()
        assertTrue(adapter.isDiscovering)
        // −95 dBm is 10^1.8 ≈ 63 m, which brings up the walk-around hint.
        found(headset, -95)
        assertEquals("设备稍远，请四处走动", search.findViewById<TextView>(R.id.tv_distance_hint).text)

        search.findViewById<View>(R.id.btn_find).performClick()
        assertTrue(search.isFinishing)
    }

    @Test
    fun playLoopsTheSavedRingtoneAtFullVolumeOnceA2dpConnectsAndLeavingRestoresTheAudio() {
        // Ring type 3 selects raw/alarm_3, which is checked below through the recorded data
        // source.
        app.setRingBellType(3)
        var source: DataSource? = null
        // Records the player's data source and reports a 1000 ms clip that prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { source = it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Gives the shadow adapter an A2DP proxy so that a request for that profile can succeed.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume 7 is the level expected back after the screen is destroyed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val controller = openFindScreen()
        val search = controller.get()

        // Play first bonds the headset; sound starts only when the A2DP connected broadcast
        // arrives.
        search.findViewById<View>(R.id.btn_play_audio).performClick()
        assertEquals(BluetoothDevice.BOND_BONDED, headset.bondState)
        broadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        // mMediaPlayer is a by-lazy property, so its value is kept in the field
        // mMediaPlayer$delegate.
        val player = ReflectionHelpers.getField<Lazy<MediaPlayer>>(search, "mMediaPlayer\$delegate").value
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(DataSource.toDataSource(search, Uri.parse("android.resource://${app.packageName}/${R.raw.alarm_3}")), source)
        // While the ringtone plays, music volume is at maximum and audio is routed over Bluetooth
        // SCO in communication mode.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isBluetoothScoOn)

        search.findViewById<View>(R.id.search_iv_back).performClick()
        assertTrue(search.isFinishing)
        controller.pause().stop().destroy()
        // Destroying the screen restores volume 7 and normal mode and releases the player.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // One second later no rescan has started, so the repeating task ended with the screen.
        oneSecond()
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun infoButtonsPairAndUnpairAndBondChangesShowToasts() {
        val search = openFindScreen().get()
        search.findViewById<View>(R.id.search_iv_info).performClick()
        val info = search.started(BluetoothInfoActivity::class.java).get()
        // For an unbonded device, the info screen shows the name, the type label and an add
        // button.
        assertEquals(listOf("AirPods", "蓝牙耳机", "添加"), info.shownTexts())

        info.findViewById<View>(R.id.info_btn_add).performClick()
        // Add bonds the device. Each bond broadcast then brings its own toast, and the button
        // flips between add and delete.
        assertEquals(BluetoothDevice.BOND_BONDED, headset.bondState)
        bondChanged(headset, BluetoothDevice.BOND_BONDING)
        assertEquals("正在绑定AirPods，请稍候...", ShadowToast.getTextOfLatestToast())
        bondChanged(headset, BluetoothDevice.BOND_BONDED)
        assertEquals("绑定AirPods完成", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("AirPods", "蓝牙耳机", "删除"), info.shownTexts())

        info.findViewById<View>(R.id.info_btn_delete).performClick()
        assertEquals(BluetoothDevice.BOND_NONE, headset.bondState)
        bondChanged(headset, BluetoothDevice.BOND_NONE)
        assertEquals("已取消绑定AirPods", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("AirPods", "蓝牙耳机", "添加"), info.shownTexts())

        info.findViewById<View>(R.id.info_iv_back).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun deviceTypesAreNamedByTheirBluetoothClass() {
        // HEALTH_WEIGHING has no label of its own and falls back to the unknown one.
        for ((deviceClass, type) in listOf(COMPUTER_LAPTOP to "电脑", PHONE_SMART to "智能手机",
                AUDIO_VIDEO_WEARABLE_HEADSET to "蓝牙耳机", AUDIO_VIDEO_MICROPHONE to "麦克风",
                AUDIO_VIDEO_LOUDSPEAKER to "音响设备", WEARABLE_WRIST_WATCH to "智能手表", HEALTH_WEIGHING to "未知")) {
            val bean = BluetoothBean(device("00:11:22:33:44:09", "设备", deviceClass), -60)
            // The info screen takes the device as a BluetoothBean in the bluetooth_bean extra.
            val intent = Intent(app, BluetoothInfoActivity::class.java).putExtra("bluetooth_bean", bean)
            val info = Robolectric.buildActivity(BluetoothInfoActivity::class.java, intent).setup().get()
            assertEquals(type, info.findViewById<TextView>(R.id.info_device_type).text)
        }
    }
}
