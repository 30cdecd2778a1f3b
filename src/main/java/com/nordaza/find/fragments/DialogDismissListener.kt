package com.nordaza.find.fragments

import android.content.DialogInterface

/**
 * Dismisses the dialog when the positive button is clicked.
 */
internal val DialogDismissListener = DialogInterface.OnClickListener { dialog, _ ->
    dialog.dismiss()
}
