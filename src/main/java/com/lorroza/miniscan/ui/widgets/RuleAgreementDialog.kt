/*
 * Shares the agreement layout and button wiring with PayAgreementDialog but sets no text at
 * construction; setText must be called to show the chosen plan's rules.
 */
package com.lorroza.miniscan.ui.widgets

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.lorroza.miniscan.R

//自动续费规则窗：展示所选套餐的续费规则
class RuleAgreementDialog(context: Context, listener: DialogListener) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_agreement)
        for (id in intArrayOf(R.id.tv_agreement_cancel, R.id.tv_agreement_next)) {
            findViewById<View>(id).setOnClickListener { listener.onClick(it) }
        }
    }

    fun setText(remarks: String?, trialFirstDay: String?, price: String?, title: String?) {
        // Four lines: title, remarks, then the labelled first-period and renewal price; a null
        // argument prints as null.
        findViewById<TextView>(R.id.tv_agreement_content).text =
            "$title\n$remarks\n首期：$trialFirstDay\n续费价格：$price"
    }
}
