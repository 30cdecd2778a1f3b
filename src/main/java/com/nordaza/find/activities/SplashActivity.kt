/*
 * A launch screen that opens MainActivity with no transition once the main thread's message queue
 * first goes idle, then finishes itself.
 */
package com.nordaza.find.activities

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.nordaza.find.base.BaseActivity

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Looper.myQueue().addIdleHandler {
            startMainActivity()
            this.finish()
            // Returning false removes this idle handler, so the hand-off runs only once.
            false
        }
    }

    internal fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun isTransparentStatusBarEnabled(): Boolean {
        return true
    }
}
