/*
 * Drives VipActivity against the stub backend: which plan list and texts a guest or logged-in user
 * sees, picking plans and pay channels, the agreement and retention dialogs, and how payment
 * outcomes set VIP state and navigation. Payment outcomes are set through PayLauncher.outcome, and
 * the launched request is read back from PayLauncher.lastRequest.
 */
package com.lorroza.miniscan

import alipay.PayRequest
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.google.gson.JsonArray
import com.lorroza.miniscan.ui.activitys.MainActivity
import com.lorroza.miniscan.ui.activitys.MobileLoginActivity
import com.lorroza.miniscan.ui.activitys.VipActivity
import com.lorroza.miniscan.ui.activitys.WebActivity
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import paylaunch.PayLauncher
import wxpay.WxPayRequest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VipPageTest {

    private lateinit var page: VipActivity

    @Before
    fun setUp() {
        startStub()
        // Cleared so assertions on lastRequest see only this test's launches.
        PayLauncher.lastRequest = null
    }

    private fun open(intent: Intent? = null) {
        page = Robolectric.buildActivity(VipActivity::class.java, intent).setup().get()
        // Waits for grid rows, or stops waiting when the stub's guest list is empty, so the
        // empty-list test does not time out.
        waitUntil("plans") { grid().childCount > 0 || StubBackend.plans.getAsJsonObject("guest").getAsJsonArray("list").isEmpty }
    }

    private fun grid() = page.findViewById<RecyclerView>(R.id.rvVip)

    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = page.findViewById<View>(id).visibility

    /**
     * The drawable's source resource id shows which selection icon is displayed.
     */
    private fun icon(id: Int) = shadowOf(page.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Reads only the rows the RecyclerView has laid out as children.
     */
    private fun cellTitles() = (0 until grid().childCount).map { grid().getChildAt(it).findViewById<TextView>(R.id.tv_vip_title).text.toString() }

    private fun login() {
        // Writes a token into the file UserSession reads, so isLoggedIn is true before the page
        // opens.
        MintsApplication.getContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)
            .edit().putString("token", "user-token").commit()
    }

    //ClickFilter 会吞掉 500 ms 内对同一控件的再次点击
    private fun tap(id: Int) {
        // 510 ms clears the 500 ms window; idling then runs whatever the click posted.
        Thread.sleep(510)
        page.findViewById<View>(id).performClick()
        shadowOf(page.mainLooper).idle()
    }

    private fun dialogTap(id: Int) {
        // Clicks inside the most recently shown dialog, then runs what that click posted.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        shadowOf(page.mainLooper).idle()
    }

    private fun order(): StubBackend.Order {
        // The stub records the latest order's tid once the order call arrives.
        waitUntil("an order") { StubBackend.lastTid != null }
        return StubBackend.orders.getValue(StubBackend.lastTid!!)
    }

    private fun payAndWaitForCheck(): StubBackend.Order {
        tap(R.id.tvVipPay)
        val order = order()
        // The stub marks the check first; the reply still has to reach the client thread and be
        // posted, hence the pause and the extra idle.
        waitUntil("the order check") { order.checked }
        Thread.sleep(300)
        shadowOf(page.mainLooper).idle()
        return order
    }

    private fun isVip() = app.services.UserSession.instance.isVip()

    @Test
    fun guestSeesGuestPlansWithFirstPlanBoundAndPulsingButtons() {
        // Without a token the guest list loads; its first plan is bound, so both pay rows show and
        // the agreement box starts ticked.
        open()
        assertEquals("支付中心", text(R.id.tv_title))
        assertEquals(View.VISIBLE, shown(R.id.iv_left_icon))
        assertEquals(listOf("年度会员", "连续包月", "永久会员"), cellTitles())
        assertEquals(3, (grid().layoutManager as GridLayoutManager).spanCount)
        assertEquals("立即开通", text(R.id.tvVipPay))
        assertEquals("立即开通", text(R.id.tvVipBottom))
        assertEquals("点击购买即表示您同意《会员付费协议》", text(R.id.tvVipAgreement))
        assertEquals(View.INVISIBLE, shown(R.id.tv_vip_hint))
        assertEquals(View.VISIBLE, shown(R.id.ll_vip_alipay))
        assertEquals(View.VISIBLE, shown(R.id.ll_vip_wx))
        assertTrue(page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked)
        //Robolectric 会把动画直接跑完，脉冲动画的痕迹是 YoYo 在目标控件上设置的中心点
        assertFalse(page.findViewById<View>(R.id.shimmer_text).isPivotSet)
        // The pivot is unset right after setup and set after 200 ms of main-looper time, so the
        // pulse starts only after a delay.
        shadowOf(page.mainLooper).idleFor(Duration.ofMillis(200))
        assertTrue(page.findViewById<View>(R.id.shimmer_text).isPivotSet)
        assertTrue(page.findViewById<View>(R.id.shimmer_bottom).isPivotSet)
    }

    @Test
    fun tokenInSessionLoadsTheUserPlans() {
        // A stored token switches the page to the user list, whose first plan puts its price on
        // the button, the auto-renewal agreement line and a hint, and leaves the box unticked.
        login()
        open()
        assertEquals(listOf("老用户年卡", "季度会员"), cellTitles())
        assertEquals("¥68 立即续费", text(R.id.tvVipPay))
        assertEquals("点击购买即表示您同意《自动续费协议》", text(R.id.tvVipAgreement))
        assertEquals("老用户专享价", text(R.id.tv_vip_hint))
        assertFalse(page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked)
    }

    @Test
    fun appStartInitialisesAnalyticsAndPagesAreTracked() {
        // Analytics was configured when the application started, before this test ran, with the
        // manifest channel and the policy granted.
        assertEquals("5f32bbe9ab90d9cf846db532", UMConfigure.preInitKey)
        assertEquals("5f32bbe9ab90d9cf846db532", UMConfigure.appKey)
        assertEquals("official", UMConfigure.channel)
        assertEquals(true, UMConfigure.policyGranted)
        assertEquals(MobclickAgent.PageMode.AUTO, MobclickAgent.pageMode)
        // Cleared so only this activity's resume and pause, reported through BaseActivity, are
        // compared.
        MobclickAgent.pageEvents.clear()
        Robolectric.buildActivity(VipActivity::class.java).setup().pause()
        assertEquals(listOf("resume:VipActivity", "pause:VipActivity"), MobclickAgent.pageEvents)
    }

    @Test
    fun pickingAPlanRedrawsTheGridAndBindsThePlan() {
        open()
        // Tapping the third row goes through the adapter's listener; only that row may end up
        // selected.
        grid().getChildAt(2).performClick()
        shadowOf(page.mainLooper).idle()
        assertEquals(listOf(false, false, true), (0..2).map { grid().getChildAt(it).isSelected })
        // That plan hides the Alipay row and moves the choice to WeChat.
        assertEquals(View.GONE, shown(R.id.ll_vip_alipay))
        assertEquals(View.VISIBLE, shown(R.id.ll_vip_wx))
        assertEquals(R.mipmap.ic_vip_enable, icon(R.id.iv_vip_wx))
        assertEquals(R.mipmap.ic_vip_none, icon(R.id.iv_vip_alipay))
        assertEquals("一次购买，永久使用", text(R.id.tv_vip_hint))
        // Picking the second plan brings Alipay back as the chosen channel, with the auto-renewal
        // agreement line.
        grid().getChildAt(1).performClick()
        shadowOf(page.mainLooper).idle()
        assertEquals("¥9 开通连续包月", text(R.id.tvVipBottom))
        assertEquals("点击购买即表示您同意《自动续费协议》", text(R.id.tvVipAgreement))
        assertEquals(R.mipmap.ic_vip_enable_blue, icon(R.id.iv_vip_alipay))
    }

    @Test
    fun pickingWeChatSwitchesIconsAndPaysWithWeChatButUnpaidChangesNothing() {
        open()
        tap(R.id.ll_vip_wx)
        assertEquals(R.mipmap.ic_vip_enable, icon(R.id.iv_vip_wx))
        assertEquals(R.mipmap.ic_vip_none, icon(R.id.iv_vip_alipay))
        // The stub never marks this order paid, so it is checked but VIP stays off and nothing
        // opens.
        val order = payAndWaitForCheck()
        assertEquals("WEIXIN", order.channel)
        assertEquals("vip_year", order.pid)
        // The WeChat request carries the prepayid the stub built from the tid.
        assertEquals("wx" + order.tid, (PayLauncher.lastRequest as WxPayRequest).fields["prepayid"])
        assertFalse(isVip())
        assertNull(shadowOf(page).nextStartedActivity)
        tap(R.id.ll_vip_alipay)
        assertEquals(R.mipmap.ic_vip_enable_blue, icon(R.id.iv_vip_alipay))
        assertEquals(R.mipmap.ic_vip_none, icon(R.id.iv_vip_wx))
    }

    @Test
    fun paidOrderMakesTheGuestVipAndGoesToLogin() {
        open()
        // The order is marked paid on the stub before success is reported.
        PayLauncher.outcome = { StubBackend.markPaid(StubBackend.lastTid!!); it.onSuccess() }
        val order = payAndWaitForCheck()
        assertEquals("ALIPAY", order.channel)
        // Alipay is the default channel, and its order info must include the tid.
        assertTrue((PayLauncher.lastRequest as PayRequest).orderInfo!!.contains(order.tid))
        waitUntil("VIP") { isVip() }
        val next = shadowOf(page).nextStartedActivity
        // A paying guest is sent to the login page, told it came from vip.
        assertEquals(MobileLoginActivity::class.java.name, next.component!!.className)
        assertEquals("vip", next.getStringExtra(MobileLoginActivity.KEY_FROM))
    }

    @Test
    fun clientSuccessIsNotTrustedWhileTheBackendSaysUnpaid() {
        open()
        // Success on the client alone: the backend check still says unpaid, so checkPayResult's
        // verdict keeps VIP off and nothing opens.
        PayLauncher.outcome = { it.onSuccess() }
        payAndWaitForCheck()
        assertFalse(isVip())
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun loggedInUserWhoPaysGoesToMain() {
        login()
        open()
        PayLauncher.outcome = { StubBackend.markPaid(StubBackend.lastTid!!); it.onSuccess() }
        payAndWaitForCheck()
        waitUntil("VIP") { isVip() }
        // A logged-in payer goes to MainActivity and the VIP page finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun alipayFailureReportsItsStatusAndToastsTheMessage() {
        open()
        PayLauncher.outcome = { it.onFailure(6001, "用户中途取消") }
        tap(R.id.tvVipPay)
        waitUntil("the error report") { StubBackend.payErrors.isNotEmpty() }
        // The failure status is reported once, its message is toasted, and the order is never
        // checked.
        assertEquals(listOf(6001), StubBackend.payErrors)
        assertEquals("用户中途取消", ShadowToast.getTextOfLatestToast())
        assertFalse(order().checked)
    }

    @Test
    fun ordersWithoutParamsToastMaintenance() {
        open()
        val plan = StubBackend.plans.getAsJsonObject("guest").getAsJsonArray("list")[0].asJsonObject
        // Both flags are cleared on the stub's first guest plan after the page has loaded it.
        plan.addProperty("isAlipay", false)
        plan.addProperty("isWeixin", false)
        tap(R.id.tvVipPay)
        waitUntil("the Alipay toast") { ShadowToast.getTextOfLatestToast() == "支付宝支付维护中" }
        tap(R.id.ll_vip_wx)
        tap(R.id.tvVipBottom)
        waitUntil("the WeChat toast") { ShadowToast.getTextOfLatestToast() == "微信支付维护中" }
        // Neither channel launched a payment.
        assertNull(PayLauncher.lastRequest)
    }

    @Test
    fun untickedBoxAsksForTheAgreementAndAgreeingOrders() {
        open()
        // With the box unticked, the pay button asks for agreement instead of ordering.
        page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked = false
        tap(R.id.tvVipPay)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("会员付费协议", dialog.findViewById<TextView>(R.id.dialog_title).text)
        assertEquals("会员付费协议", dialog.findViewById<TextView>(R.id.dialog_content).text)
        val left = dialog.findViewById<TextView>(R.id.dialog_btn_left)
        val right = dialog.findViewById<TextView>(R.id.dialog_btn_right)
        // Left is the refusal in grey, right the consent in the main colour.
        assertEquals("不同意" to page.getColor(R.color.gray), left.text to left.currentTextColor)
        assertEquals("同意" to page.getColor(R.color.main_color), right.text to right.currentTextColor)
        assertNull(StubBackend.lastTid)
        // Agreeing ticks the box and orders the first plan.
        dialogTap(R.id.dialog_btn_right)
        assertTrue(page.findViewById<CheckBox>(R.id.cbVipAgreement).isChecked)
        assertEquals("vip_year", order().pid)
    }

    @Test
    fun autoRenewPlanPassesBothDialogsThenOpensTheSigningUrl() {
        open()
        // The second plan is the auto-renewal one; it needs the pay agreement and then the rules
        // dialog, both confirmed through their next buttons.
        grid().getChildAt(1).performClick()
        tap(R.id.tvVipPay)
        dialogTap(R.id.tv_agreement_next)
        val rules = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_agreement_content).text
        // The rules text must name the plan, its first-period offer and both prices.
        listOf("连续包月", "首月 ¥9", "¥9", "¥18").forEach { assertTrue(rules.contains(it)) }
        // No order is created before the second confirmation.
        assertNull(StubBackend.lastTid)
        dialogTap(R.id.tv_agreement_next)
        assertEquals("vip_month_auto", order().pid)
        waitUntil("the signing page") { shadowOf(page).peekNextStartedActivity() != null }
        val sign = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sign.action)
        // Auto-renewal opens a signing address as a VIEW intent instead of launching a payment
        // request.
        assertTrue(sign.dataString!!.startsWith("alipays://platformapi/startapp"))
        assertNull(PayLauncher.lastRequest)
    }

    @Test
    fun agreementLineOpensTheAgreementPage() {
        open()
        tap(R.id.tvVipAgreement)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // The page stays open, so the agreement is opened without finishing it.
        assertFalse(page.isFinishing)
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("会员服务协议", web.findViewById<TextView>(R.id.tv_title).text)
        // The loaded address is built from the stub-based baseUrl set in setUp.
        assertEquals(config.UrlConfig.getVipAgreementUrl(), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun leavingWithPlansShowsTheRetentionDialog() {
        open()
        // Leaving with plans shown asks whether to give up the first plan; next orders it.
        tap(R.id.iv_left_icon)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_pay_yes_content).text.contains("年度会员"))
        dialogTap(R.id.tv_pay_yes_next)
        assertEquals("vip_year", order().pid)
        // On an IS_GUIDE page the back key shows the same dialog, and cancelling goes to
        // MainActivity and finishes.
        open(Intent().putExtra("IS_GUIDE", true))
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialogTap(R.id.tv_pay_yes_cancle)
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun vipOrNoPlansLeavesAtOnce() {
        // With an empty guest list, paying toasts that no product is configured and back leaves at
        // once.
        StubBackend.plans.getAsJsonObject("guest").add("list", JsonArray())
        open()
        tap(R.id.tvVipPay)
        assertEquals("产品未配置", ShadowToast.getTextOfLatestToast())
        tap(R.id.iv_left_icon)
        assertTrue(page.isFinishing)
        // After a reset restores the plans, a VIP user also leaves at once, with no retention
        // dialog.
        StubBackend.reset()
        app.services.UserSession.instance.setVip(true)
        open()
        tap(R.id.iv_left_icon)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(page.isFinishing)
    }
}
