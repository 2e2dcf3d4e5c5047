/*
 * Both methods do nothing by default; CustomDialogAgreement calls the two-argument form, the other
 * dialogs the one-argument form.
 */
package com.lorroza.miniscan.ui.widgets

import android.app.Dialog
import android.view.View

//弹窗按钮的点击回调，按弹窗需要重写其一
open class DialogListener {

    open fun onClick(v: View) {
    }

    open fun onClick(dialog: Dialog?, view: View?) {
    }
}
