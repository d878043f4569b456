/*
 * A plain Dialog whose cancelable flag is fixed when it is built and whose content is any view the
 * caller supplies.
 */
package com.jingling.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.View

class VerifyDialog(context: Context, cancelable: Boolean) : Dialog(context) {
    init {
        setCancelable(cancelable)
    }

    fun setCustomView(view: View) = setContentView(view)
}
