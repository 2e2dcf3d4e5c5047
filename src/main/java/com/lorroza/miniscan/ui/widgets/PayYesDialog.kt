/*
 * Asks whether to give up a plan, with its title and price filled in once at construction; both
 * buttons go to the listener's one-argument onClick and the dialog does not close itself. A null
 * title or price appears as the text null.
 */
package com.lorroza.miniscan.ui.widgets

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.lorroza.miniscan.R
import com.lorroza.miniscan.mvp.model.VipBean

//离开会员页前的挽留窗，展示当前套餐
class PayYesDialog(context: Context, bean: VipBean.ListBean, listener: DialogListener) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_pay_yes)
        findViewById<TextView>(R.id.tv_pay_yes_content).text = "确定放弃「${bean.title}」${bean.price} 吗？"
        for (id in intArrayOf(R.id.tv_pay_yes_cancle, R.id.tv_pay_yes_next)) {
            findViewById<View>(id).setOnClickListener { listener.onClick(it) }
        }
    }
}
