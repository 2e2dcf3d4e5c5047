/*
 * Shows a fixed auto-renewal agreement text; cancel and next both go to the listener's
 * one-argument onClick, which tells them apart by view id, and the dialog does not close itself.
 * It shares its layout with RuleAgreementDialog.
 */
package com.lorroza.miniscan.ui.widgets

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.lorroza.miniscan.R

//自动续费套餐的付费协议确认窗
class PayAgreementDialog(context: Context, listener: DialogListener) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_agreement)
        findViewById<TextView>(R.id.tv_agreement_content).text =
            "开通自动续费即表示您同意《自动续费协议》：会员到期前自动扣费续期，可随时取消。"
        for (id in intArrayOf(R.id.tv_agreement_cancel, R.id.tv_agreement_next)) {
            findViewById<View>(id).setOnClickListener { listener.onClick(it) }
        }
    }
}
