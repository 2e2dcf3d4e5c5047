/*
 * Both buttons report to the listener's two-argument onClick with this dialog and the tapped view,
 * so one listener tells them apart by view id and decides whether to dismiss; the dialog never
 * closes itself. The setters write straight into the inflated layout, so they work any time after
 * construction.
 */
package com.lorroza.miniscan.ui.widgets

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.lorroza.miniscan.R

//协议确认窗：标题、内容与左右按钮的文字和颜色由调用方设置
class CustomDialogAgreement(context: Context, listener: DialogListener) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_custom_agreement)
        for (id in intArrayOf(R.id.dialog_btn_left, R.id.dialog_btn_right)) {
            findViewById<View>(id).setOnClickListener { listener.onClick(this, it) }
        }
    }

    /**
     * Overridden so the title lands in the layout's own title view rather than the window title.
     */
    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.dialog_title).text = title
    }

    fun setContent(content: String) {
        findViewById<TextView>(R.id.dialog_content).text = content
    }

    fun setLeft(text: String) {
        findViewById<TextView>(R.id.dialog_btn_left).text = text
    }

    fun setLeftColor(colorRes: Int) {
        // Takes a colour resource id, not a colour value; getColor resolves it against the
        // dialog's context.
        findViewById<TextView>(R.id.dialog_btn_left).setTextColor(context.getColor(colorRes))
    }

    fun setRight(text: String) {
        findViewById<TextView>(R.id.dialog_btn_right).text = text
    }

    fun setRightColor(colorRes: Int) {
        findViewById<TextView>(R.id.dialog_btn_right).setTextColor(context.getColor(colorRes))
    }
}
