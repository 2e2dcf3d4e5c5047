package com.lorroza.miniscan

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorroza.miniscan.ui.activitys.VipActivity
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VipPageTest {

    @Before
    fun setUp() {
        startStub()
    }

    private fun openPage(): VipActivity {
        val page = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        waitUntil("plans") { page.findViewById<RecyclerView>(R.id.rvVip).childCount > 0 }
        return page
    }

    private fun VipActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun VipActivity.cellTitles(): List<String> {
        val grid = findViewById<RecyclerView>(R.id.rvVip)
        return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tv_vip_title).text.toString() }
    }

    @Test
    fun guestSeesGuestPlansWithFirstPlanBound() {
        val page = openPage()
        assertEquals("支付中心", page.text(R.id.tv_title))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_left_icon).visibility)
        assertEquals(listOf("年度会员", "连续包月", "永久会员"), page.cellTitles())
        assertEquals("立即开通", page.text(R.id.tvVipPay))
        assertEquals("立即开通", page.text(R.id.tvVipBottom))
        assertEquals("点击购买即表示您同意《会员付费协议》", page.text(R.id.tvVipAgreement))
        assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.tv_vip_hint).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_vip_alipay).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_vip_wx).visibility)
        assertTrue(page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked)
        assertEquals(3, (page.findViewById<RecyclerView>(R.id.rvVip).layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun tokenInSessionLoadsTheUserPlans() {
        MintsApplication.getContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)
            .edit().putString("token", "user-token").commit()
        val page = openPage()
        assertEquals(listOf("老用户年卡", "季度会员"), page.cellTitles())
        assertEquals("¥68 立即续费", page.text(R.id.tvVipPay))
        assertEquals("点击购买即表示您同意《自动续费协议》", page.text(R.id.tvVipAgreement))
        assertEquals("老用户专享价", page.text(R.id.tv_vip_hint))
        assertFalse(page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked)
    }

    @Test
    fun appStartInitialisesAnalyticsAndPagesAreTracked() {
        assertEquals("5f8a2c7be1a4b20c3d9e6f01", UMConfigure.preInitKey)
        assertEquals("5f8a2c7be1a4b20c3d9e6f01", UMConfigure.appKey)
        assertEquals("official", UMConfigure.channel)
        assertEquals(true, UMConfigure.policyGranted)
        assertEquals(MobclickAgent.PageMode.AUTO, MobclickAgent.pageMode)
        MobclickAgent.pageEvents.clear()
        val controller = Robolectric.buildActivity(VipActivity::class.java).setup()
        controller.pause()
        assertEquals(listOf("resume:VipActivity", "pause:VipActivity"), MobclickAgent.pageEvents)
    }
}
