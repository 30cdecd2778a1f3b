/*
 * Drives the settings page. The policy and help rows open dialogs, and the share and store rows
 * hand intents to other apps. The ringtone row opens a sheet of 20 sounds that previews a pick and
 * saves it only on confirm.
 */
package com.nordaza.find

import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.nordaza.find.activities.MainActivity
import com.nordaza.find.fragments.SettingsFragment
import com.nordaza.find.util.getRingBellType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own MainActivity already
     * on the settings tab.
     */
    private val main: MainActivity = startMain().also { it.tap(R.id.main_tab_settings) }

    /**
     * Clicks the child with this id and then idles, before the caller looks for the dialog it
     * opens.
     */
    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Searches the whole window, so ids inside any fragment are found.
     */
    private fun MainActivity.tap(id: Int) = window.decorView.tap(id)

    @Test
    fun policyAndHelpOpenDialogsWithTheirTexts() {
        // The policy dialog shows policy.txt with its lines joined and each # turned into a line
        // break.
        val policy = main.assets.open("policy.txt").reader().readLines().joinToString("").replace("#", "\r\n")
        for ((row, text) in listOf(R.id.settings_tv_policy to policy, R.id.settings_tv_find_device to "试着四处移动来获取信号的强度。",
                R.id.settings_tv_signal to "由于您和您的设备之间的连接信号和可能存在的障碍物，会导致信号强度不稳定。")) {
            main.tap(row)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(text, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertFalse(dialog.isShowing)
        }
        assertEquals("当前版本：v1.0.0", main.findViewById<TextView>(R.id.settings_tv_version).text)
    }

    @Test
    fun shareAndStorePageAreHandedToOtherApps() {
        main.tap(R.id.settings_tv_share)
        val chooser = shadowOf(main).nextStartedActivity
        // Share goes through a chooser that wraps a plain-text ACTION_SEND.
        assertEquals("请选择一种分享方式", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(share.action, share.type))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://www.coolapk.com/apk/248149"))

        main.tap(R.id.settings_tv_comment)
        // The comment row opens the same store page that ends the share text.
        assertEquals("https://www.coolapk.com/apk/248149", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun aChosenRingtoneIsPreviewedAndSavedOnConfirmButNotWhenCancelled() {
        val settings = main.supportFragmentManager.fragments.single { it is SettingsFragment }
        val bell = main.findViewById<TextView>(R.id.settings_tv_bell_type)
        assertEquals("默认音效", bell.text)
        main.tap(R.id.settings_tv_bell)
        var sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<RecyclerView>(R.id.dialog_ring_bell_list)
        // Returns the indexes of the visible rows whose radio button is checked.
        fun checked() = (0 until list.childCount).filter { list.getChildAt(it).findViewById<RadioButton>(R.id.radio_choose).isChecked }
        assertEquals(20, list.adapter!!.itemCount)
        // The default sound, index 0, is selected at first.
        assertEquals(listOf(0), checked())

        list.getChildAt(3).performClick()
        idle()
        assertEquals(listOf(3), checked())
        val preview = ReflectionHelpers.getField<SoundPool>(settings, "soundPool")
        // The preview plays alarm_3 only once the SoundPool reports it as loaded.
        shadowOf(preview).notifyResourceLoaded(R.raw.alarm_3, true)
        assertTrue(shadowOf(preview).wasResourcePlayed(R.raw.alarm_3))
        sheet.window!!.decorView.tap(R.id.dialog_sure_button)
        assertFalse(sheet.isShowing)
        assertEquals("警报3", bell.text)
        // Confirm closes the sheet, stores type 3 and shows its label.
        assertEquals(3, main.getRingBellType())

        main.tap(R.id.settings_tv_bell)
        sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<RecyclerView>(R.id.dialog_ring_bell_list).getChildAt(2).performClick()
        // Cancelling after picking index 2 keeps type 3 and releases the preview pool.
        sheet.cancel()
        idle()
        assertEquals(3, main.getRingBellType())
        assertNull(ReflectionHelpers.getField(settings, "soundPool"))
        main.tap(R.id.settings_tv_bell)
        // Confirming without a new pick keeps 3, so the sheet opens on the saved choice.
        ShadowDialog.getLatestDialog().window!!.decorView.tap(R.id.dialog_sure_button)
        assertEquals(3, main.getRingBellType())
    }
}
