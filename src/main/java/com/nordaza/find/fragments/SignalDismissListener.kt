/*
 * Holds a reusable dialog click listener whose only effect is dismissal.
 */
package com.nordaza.find.fragments

import android.content.DialogInterface

/**
 * The button index is unused, so every button closes it.
 */
internal val SignalDismissListener = DialogInterface.OnClickListener { dialog, _ ->
    dialog.dismiss()
}
