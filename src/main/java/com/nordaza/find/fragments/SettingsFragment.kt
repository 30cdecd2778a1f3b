/*
 * Runs a settings screen whose rows either start share or store intents, show fixed help or policy
 * dialogs, or open a bottom-sheet bell picker. The stored bell index is read when the fragment
 * attaches, shown as a label once the view is built, and used to seed the picker. Picks from
 * RingBellAdapter come back through onBellSelected, which records the pending index and plays a
 * preview through a SoundPool that is built lazily. The confirm button writes the pick to storage.
 * The pool is shared by the preview, the cancel handler and onDestroy.
 */
package com.nordaza.find.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.nordaza.find.R
import com.nordaza.find.adapters.RingBellAdapter
import com.nordaza.find.util.getRingBellType
import com.nordaza.find.util.logWarning
import com.nordaza.find.util.ringtoneIds
import com.nordaza.find.util.ringtoneNames
import com.nordaza.find.util.setRingBellType
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The settings fragment.
 *
 * Currently the function in list are
 *
 * 分享应用
 * 评论
 * 隐私政策
 * 为什么会检测不到
 * 如何找到设备
 * 信号为什么会不稳
 * 选择铃声
 */
class SettingsFragment:
        Fragment(), View.OnClickListener, RingBellAdapter.BellSelectListener {
    /**
     * Assigned in bindViews, so commitSelectedBell depends on onCreateView having already run.
     */
    private lateinit var ringBellTypeView: TextView
    /**
     * Stored choice, used as an index into both ringtoneNames and ringtoneIds. It falls back to 0
     * when no context is available.
     */
    private var savedBellIndex = 0

    //The bell
    private var soundPool: SoundPool? = null
    /**
     * Pending choice inside the open picker. It differs from savedBellIndex until the user
     * confirms.
     */
    private var selectedBellIndex = 0

    /**
     * onAttach runs before onCreateView, so savedBellIndex is loaded before bindViews reads it for
     * the label.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        //Get the saved Bell
        loadSavedBellIndex()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //Create root view
        val rootView = inflater.inflate(R.layout.fragment_settings,
                container, false)
        bindViews(rootView)
        return rootView
    }

    private fun loadSavedBellIndex() {
        // A null context falls back to index 0, the first bell.
        savedBellIndex = context?.getRingBellType() ?: 0
    }

    /**
     * Seven rows share this fragment as their click listener, and onClick tells them apart by view
     * id.
     */
    private fun bindViews(rootView: View) {
        with(rootView) {
            findViewById<TextView>(R.id.settings_tv_share).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_comment).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_policy).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_can_not_find).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_signal).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_find_device).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_bell).setOnClickListener(this@SettingsFragment)
            findViewById<TextView>(R.id.settings_tv_version).text = "当前版本：v1.0.0"
            ringBellTypeView = findViewById(R.id.settings_tv_bell_type)
            // The stored index must lie within ringtoneNames; an out-of-range value would throw
            // here.
            ringBellTypeView.text = ringtoneNames[savedBellIndex]
        }
    }

    override fun onClick(v: View?) {
        // A null view or an id without a branch does nothing; the version and bell-type views get
        // no listener.
        when (v?.id) {
            //SHARE THE APP VIA SYSTEM SHARE ACTION
            R.id.settings_tv_share -> shareApp()
            //OPEN THE STORE PAGE
            R.id.settings_tv_comment -> openStorePage()
            R.id.settings_tv_policy -> showPrivacyPolicy()
            R.id.settings_tv_find_device -> showFindDeviceHelp()
            R.id.settings_tv_signal -> showSignalHelp()
            R.id.settings_tv_can_not_find -> showCannotFindHelp()
            R.id.settings_tv_bell -> showRingBellDialog()
        }
    }

    /**
     * View the app at the store page
     */
    private fun openStorePage() {
        //View intent
        val storeIntent = Intent()
        // ACTION_VIEW on an https Uri goes to whatever app handles web links.
        storeIntent.action = Intent.ACTION_VIEW
        storeIntent.data = Uri.parse("https://www.coolapk.com/apk/248149")
        startActivity(storeIntent)
    }

    /**
     * Share the app via Android system share service
     */
    private fun shareApp() {
        //Share intent
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "嘿，我的朋友！")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "我发现一款超好用的设备找回应用，你也来试试吧！ https://www.coolapk.com/apk/248149")
        shareIntent.type = "text/plain"
        // createChooser shows the target list every time instead of using a default share app.
        startActivity(Intent.createChooser(shareIntent, "请选择一种分享方式"))
    }

    /**
     * Show the privacy policy to user
     */
    private fun showPrivacyPolicy() {
        // The context!! call requires the fragment to be attached, which holds while its views can
        // be clicked.
        AlertDialog.Builder(context!!)
                .setTitle("隐私政策")
                .setMessage(this.readPolicyText().replace("#", "\r\n"))
                .setCancelable(false)
                .setPositiveButton( "好的",PrivacyDismissListener)
                .create()
                .show()
    }

    /**
     * Read policy text from assets.
     */
    private fun readPolicyText(): String {
        val assetResources = context!!.assets.open("policy.txt")
        val inputReader = InputStreamReader(assetResources, "UTF-8")
        val bufferedReader = BufferedReader(inputReader)
        val builder = StringBuffer()

        // Read all the lines of the asset
        var str: String?= bufferedReader.readLine()
        // readLine returns null at end of stream. Each line is appended without its terminator.
        while (str != null) {
            builder.append(str)
            // Read next line
            str = bufferedReader.readLine()
        }

        // Close resources
        bufferedReader.close()
        inputReader.close()
        assetResources.close()

        return builder.toString()
    }

    /**
     * Show help for this situation
     */
    private fun showFindDeviceHelp() {
        // Because the dialog is not cancelable, back and outside taps are ignored and only the
        // button closes it.
        AlertDialog.Builder(context!!)
                .setTitle("如何找到设备？")
                .setMessage("试着四处移动来获取信号的强度。")
                .setCancelable(false)
                .setPositiveButton( "好的",DialogDismissListener)
                .create()
                .show()
    }

    /**
     * Show help for this situation
     */
    private fun showSignalHelp() {
        AlertDialog.Builder(context!!)
                .setTitle("为什么信号不稳定？")
                .setMessage("由于您和您的设备之间的连接信号和可能存在的障碍物，会导致信号强度不稳定。")
                .setCancelable(false)
                .setPositiveButton( "知道了",SignalDismissListener)
                .create()
                .show()
    }

    /**
     * Only logs that this help was requested
     */
    private fun showCannotFindHelp() {
        logWarning("Show why can't find.")
    }

    /**
     * Alert a dialog to let user choose a Ring Bell
     */
    @SuppressLint("InflateParams")
    private fun showRingBellDialog() {
        // Captured once as non-null and shared by the dialog, the inflater and the adapter.
        val context = context!!
        // Resets the pending pick so an unconfirmed choice from an earlier opening does not carry
        // over.
        selectedBellIndex = savedBellIndex
        val bellDialog = BottomSheetDialog(context)
        // A null parent is passed because setContentView supplies the container, which is why the
        // InflateParams lint is suppressed.
        val dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_ring_bell_choose, null)

        //Find views
        val ringBellList: RecyclerView = dialogView.findViewById(R.id.dialog_ring_bell_list)
        ringBellList.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // The saved index marks the initial row. Passing this as the listener routes taps back to
        // onBellSelected.
        ringBellList.adapter = RingBellAdapter(context,savedBellIndex,this)
        ringBellList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        //Set the listener
        dialogView.findViewById<Button>(R.id.dialog_sure_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                bellDialog.dismiss()
                // Saving happens only on this button. Cancelling the sheet leaves savedBellIndex
                // unchanged.
                this@SettingsFragment.commitSelectedBell()
            }
        })
        bellDialog.setContentView(dialogView)
        bellDialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            // Back or outside-tap cancellation frees the pool and nulls it, so the next preview
            // rebuilds it in playPreviewBell.
            override fun onCancel(di: DialogInterface?) {
                soundPool?.release()
                soundPool = null
            }
        })
        bellDialog.show()
    }

    /**
     * Called by the adapter on each tap. It changes only the pending index, not storage.
     */
    override fun onBellSelected(index: Int) {
        this.selectedBellIndex = index
        playPreviewBell()
    }

    /**
     * Play a bell when user choose a new Ring.
     */
    private fun playPreviewBell() {
        // The pool is null on first use and again after a cancel.
        if (soundPool == null)
            initSoundPool()
        // load is asynchronous and returns a sample id at once. Playback waits for the
        // load-complete callback, which plays only when status is 0.
        val bellId = soundPool!!.load(context, ringtoneIds[selectedBellIndex], 1)
        // Each preview installs a new listener carrying this call's bellId.
        soundPool!!.setOnLoadCompleteListener(SoundLoadCompleteListener(bellId))
    }

    /**
     * Init the sound pool which is used to play Ring Bell
     */
    private fun initSoundPool() {
        val poolBuilder = SoundPool.Builder()
        // Allows up to five sounds to play at the same time.
        poolBuilder.setMaxStreams(5)
        val audioAttributesBuilder = AudioAttributes.Builder()
        // The legacy STREAM_MUSIC type makes previews follow the media volume.
        audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        poolBuilder.setAudioAttributes(audioAttributesBuilder.build())
        soundPool = poolBuilder.build()
    }

    private fun commitSelectedBell() {
        // An unchanged pick skips the label update and the storage write; for example, with 2
        // saved and 2 picked, confirming returns here.
        if (selectedBellIndex == savedBellIndex)
            return
        ringBellTypeView.text = ringtoneNames[selectedBellIndex]
        // If context is null, storage is skipped, but the label and savedBellIndex still change.
        context?.setRingBellType(selectedBellIndex)
        savedBellIndex = selectedBellIndex
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the pool's native resources when the fragment is destroyed.
        soundPool?.release()
    }

}
