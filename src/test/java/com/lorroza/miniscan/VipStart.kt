/*
 * Runs a Robolectric test that starts the stub, builds and resumes VipActivity, and waits until
 * the plan grid has a child. It then prints the page title and each laid-out plan cell's title and
 * price, with the selected one starred. It also prints the pay texts, the hint, whether each pay
 * channel row is visible and the agreement checkbox state.
 */
package com.lorroza.miniscan

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorroza.miniscan.ui.activitys.VipActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: opens the VIP page against the stub backend and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class VipStart {

    @Test
    fun start() {
        startStub()
        // setup() runs the activity through create, start, postCreate, resume and visible, so its
        // views exist and are attached before they are looked up.
        val page = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        val grid = page.findViewById<RecyclerView>(R.id.rvVip)
        // The loop below reads only the cells the RecyclerView has already laid out, so printing
        // before the first child appears would show no plans.
        waitUntil("plans") { grid.childCount > 0 }
        fun text(id: Int) = page.findViewById<TextView>(id).text
        fun shown(id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE
        println("title:     ${text(R.id.tv_title)}")
        for (i in 0 until grid.childCount) {
            val cell = grid.getChildAt(i)
            // A selected cell is starred, so the output shows which plan the page picked by
            // default.
            val mark = if (cell.isSelected) "*" else " "
            println("plan $mark    ${cell.findViewById<TextView>(R.id.tv_vip_title).text} ${cell.findViewById<TextView>(R.id.tv_vip_price).text}")
        }
        println("pay:       ${text(R.id.tvVipPay)} / ${text(R.id.tvVipBottom)}")
        // The hint text is printed only when its view is VISIBLE, so a hidden hint prints "(none)"
        // rather than whatever text it holds.
        println("hint:      ${if (shown(R.id.tv_vip_hint)) text(R.id.tv_vip_hint) else "(none)"}")
        println("channels:  alipay=${shown(R.id.ll_vip_alipay)} wechat=${shown(R.id.ll_vip_wx)}")
        println("agreement: [${if (page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked) "x" else " "}] ${text(R.id.tvVipAgreement)}")
    }
}
