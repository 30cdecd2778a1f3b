package com.nordaza.find

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nordaza.find.activities.MainActivity
import com.nordaza.find.activities.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.File

/** Runs what is due on the main thread, as Android would between two user actions. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * A getter rather than a stored value, so each use reads the default adapter of the running test.
 */
val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

/** A simulated Bluetooth device with a name and a class; a paired one is in the adapter's bonded set. */
fun device(address: String, name: String, deviceClass: Int, paired: Boolean = false): BluetoothDevice {
    val device = ShadowBluetoothDevice.newInstance(address)
    shadowOf(device).setName(name)
    shadowOf(device).setBluetoothClass(BluetoothClass(deviceClass))
    // Makes createBond() report success; the device is paired only by bond().
    shadowOf(device).setCreatedBond(true)
    if (paired) bond(device)
    return device
}

/** The phone's Bluetooth stack pairs the device, as Android reports it. */
fun bond(device: BluetoothDevice, bonded: Boolean = true) {
    // The bonded set is rebuilt and handed back whole; adding a device twice keeps one entry.
    val set = HashSet(adapter.bondedDevices)
    if (bonded) set.add(device) else set.remove(device)
    shadowOf(adapter).setBondedDevices(set)
    // The bond state is set with the set so both agree; no broadcast is sent, and bondChanged() is
    // needed for the app to hear it.
    shadowOf(device).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
}

/** Sends a system broadcast and lets the app handle it. */
fun broadcast(intent: Intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent)
    idle()
}

/**
 * The RSSI goes in as a Short because Android reads EXTRA_RSSI as a short; an Int extra would be
 * read as the default value.
 */
fun found(device: BluetoothDevice, rssi: Int) = broadcast(Intent(BluetoothDevice.ACTION_FOUND)
    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))

fun bondChanged(device: BluetoothDevice, state: Int) = broadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))

/** Starts the app as Android's launcher does: SplashActivity, which opens MainActivity. */
fun launchApp(): SplashActivity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // The launcher intent gives SplashActivity the same intent Android would; setup() creates,
    // starts and resumes it.
    return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get().also { idle() }
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** The activity that the app asked Android to start last, created as Android would. */
fun <T : Activity> Activity.started(type: Class<T>): ActivityController<T> {
    val intent = shadowOf(this).nextStartedActivity
    // Takes the started intent off the queue, so a second call checks the next one; the check
    // fails on any other activity class.
    check(intent.component?.className == type.name) { "started $intent" }
    return Robolectric.buildActivity(type, intent).setup().also { idle() }
}

/** A finger on the screen: down at (x, y), through the moves, up at the last point. */
fun View.touch(x: Float, y: Float, vararg moves: Pair<Float, Float>) {
    // All events share one down time, with the move at +10 ms and the up at +20 ms, so the gesture
    // does not depend on how long the test runs.
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    var last = x to y
    for (move in moves) {
        dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, move.first, move.second, 0))
        last = move
    }
    dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, last.first, last.second, 0))
    idle()
}

/** The list row that shows this device name. */
fun RecyclerView.row(name: String): View = (0 until childCount).map { getChildAt(it) }
    .first { it.findViewById<TextView>(R.id.tv_bluetooth_name).text == name }

/**
 * Touches a quarter of the way in, away from the right end where tapMenu() touches.
 */
fun RecyclerView.tap(name: String) = row(name).let { touch(it.width / 4f, it.top + it.height / 2f) }

/** A finger swipes the row to the left. */
fun RecyclerView.swipe(name: String) = row(name).let {
    val y = it.top + it.height / 2f
    // Moves from 60% through 40% to 10% of the width; for a row 1000 px wide that is 600, 400,
    // then 100.
    touch(it.width * 0.6f, y, it.width * 0.4f to y, it.width * 0.1f to y)
}

/** A tap on the menu that a swipe revealed at the row's right end. */
fun RecyclerView.tapMenu(name: String) = row(name).let { touch(it.width - 10f, it.top + it.height / 2f) }

/** The tab labels at the bottom of MainActivity. */
val tabs = listOf("搜索周边", "我的设备", "设置")

/** The texts a person sees on the activity's screen, top to bottom (a clipped swipe menu is not seen). */
fun Activity.shownTexts(): List<String> {
    val texts = ArrayList<String>()
    fun walk(view: View) {
        // A view that is fully clipped has no global visible rect, which leaves out a swipe menu
        // that has not been revealed.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        // Parents come before their children, in child order, so "top to bottom" means layout
        // order.
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    return texts
}

/** Draws the activity's screen into a PNG file. */
fun Activity.saveScreenshot(file: File) {
    val decor = window.decorView
    // Needs a laid-out decor view: a width or height of 0 makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    // The path must have a parent folder, otherwise parentFile is null.
    file.parentFile.mkdirs()
    // PNG is lossless, so the quality value of 100 is ignored.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
