/*
 * Dismisses a dialog by cancelling it, whichever of its buttons was pressed.
 */
package com.nornevo.android.application.history

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.cancel()
  }
}
