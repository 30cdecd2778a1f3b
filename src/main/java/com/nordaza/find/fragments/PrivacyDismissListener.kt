/*
 * Provides one shared dialog click listener that only closes the dialog.
 */
package com.nordaza.find.fragments

import android.content.DialogInterface

/**
 * Which button was pressed is ignored.
 */
internal val PrivacyDismissListener = DialogInterface.OnClickListener { dialog, _ ->
    dialog.dismiss()
}
