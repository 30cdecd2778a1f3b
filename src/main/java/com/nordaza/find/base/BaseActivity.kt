/*
 * Base activity that can make the status bar transparent, inflates a layout supplied by the
 * subclass, and caches view lookups by id. onCreate applies the window flags first, then calls
 * super.onCreate, then sets the content view, so getViewById only finds views after onCreate has
 * run.
 */
package com.nordaza.find.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import java.util.HashMap

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Created on the first getViewById call; maps each view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * 是否开启沉浸式状态栏
     */
    open fun isTransparentStatusBarEnabled(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (isTransparentStatusBarEnabled()) {
            setTransparentStatusBar()
        }

        super.onCreate(savedInstanceState)
        // A zero or negative id skips setContentView, leaving the content to the subclass.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId())
        }
    }

    private fun setTransparentStatusBar() {
        //  LOLLIPOP, = 21 API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the translucent flag is cleared and the window draws a transparent
            // status bar, with the layout extending behind it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }
    abstract fun getLayoutId(): Int

    open fun getViewById(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache?.get(id)
        // A null result is stored too, but it reads back as null, so the next call searches again.
        if (view == null) {
            view = findViewById(id)
            viewCache?.set(id, view)
        }
        return view
    }
}
