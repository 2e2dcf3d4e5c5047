/*
 * Runs the membership purchase screen. initData asks the presenter for a plan list: the user list
 * when a token exists, the guest list otherwise. onVipDataLoaded fills a three-column grid and
 * binds the selected plan's payment rows, hint and button text. A purchase click passes through
 * the agreement checkbox and, for auto-renew plans, two confirmation dialogs before createOrder.
 * onPayParamsReady then launches WeChat or Alipay, and their callbacks report to checkPayResult or
 * reportPayError. vipList, payChannel, agreementChecked and the adapter's selectPosition are
 * shared by every path, and vipAdapter exists only after a non-empty list loads.
 */
package com.lorroza.miniscan.ui.activitys

import alipay.PayConfig
import alipay.PayRequest
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.VipAdapter
import click.ClickFilter
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.lorroza.miniscan.R
import com.lorroza.miniscan.mvp.model.VipBean
import com.lorroza.miniscan.mvp.model.WxPayParamBean
import com.lorroza.miniscan.ui.activitys.base.BaseActivity
import com.lorroza.miniscan.ui.widgets.CustomDialogAgreement
import com.lorroza.miniscan.ui.widgets.DialogListener
import com.lorroza.miniscan.ui.widgets.PayAgreementDialog
import com.lorroza.miniscan.ui.widgets.PayYesDialog
import com.lorroza.miniscan.ui.widgets.RuleAgreementDialog
import config.UrlConfig
import contract.VipView
import io.supercharge.shimmerlayout.ShimmerLayout
import paycallback.PayCallback
import paylaunch.PayLauncher
import presenter.PayPresenter
import app.services.UserSession
import wxpay.WxApi
import wxpay.WxPayRequest

//会员页面
class VipActivity : BaseActivity(), VipView, View.OnClickListener,
    VipAdapter.OnVipSelectListener, CompoundButton.OnCheckedChangeListener {
    //闪光区域的动画
    private var shimmerTextAnim: YoYo.YoYoString? = null
    /**
     * Kept so onDestroy can stop this infinitely repeating pulse; without the stop the animation
     * would keep running on a dead view.
     */
    private var shimmerBottomAnim: YoYo.YoYoString? = null
    /**
     * Each dialog is held in a field so its own listener can check isShowing and dismiss that
     * instance.
     */
    private var payAgreementDialog: PayAgreementDialog? = null
    private var payYesDialog: PayYesDialog? = null
    private var ruleAgreementDialog: RuleAgreementDialog? = null
    //会员套餐对象
    private var vipList: List<VipBean.ListBean>? = null
    //是否来自引导界面
    private var fromGuide: Boolean = false
    //懒加载支付类
    private val vipPresenter by lazy { PayPresenter() }
    //协议勾选状态
    private var agreementChecked = true

    //默认支付方式为支付宝
    private var payChannel = "ALIPAY"

    //会员支付窗口
    private fun showPayAgreementDialog() {
        // The listener dismisses the dialog first, then acts on the button. Only tv_agreement_next
        // moves on to the rule dialog; any other button just closes it.
        payAgreementDialog = PayAgreementDialog(context, object : DialogListener() {
            override fun onClick(v: View) {
                if (!isFinishing) {
                    if (payAgreementDialog != null && payAgreementDialog!!.isShowing) {
                        payAgreementDialog!!.dismiss()
                    }
                }
                when (v.id) {
                    R.id.tv_agreement_next -> showRuleAgreementDialog()
                }
            }
        })
        payAgreementDialog!!.show()
    }

    //会员审核确认窗
    private fun showPayYesDialog(bean: VipBean.ListBean) {
        // Retention dialog shown when a non-VIP tries to leave. "Next" orders the selected plan at
        // once, skipping both agreement dialogs that the pay buttons go through.
        payYesDialog =
            PayYesDialog(context, bean, object : DialogListener() {
                override fun onClick(v: View) {
                    if (!isFinishing) {
                        if (payYesDialog != null && payYesDialog!!.isShowing) {
                            payYesDialog!!.dismiss()
                        }
                    }
                    when (v.id) {
                        // Cancel leaves the screen the same way the back key does: to MainActivity
                        // when opened from the guide, otherwise finish.
                        R.id.tv_pay_yes_cancle ->
                            if (fromGuide) {
                                goToActivity(MainActivity::class.java)
                            } else {
                                finish()
                            }
                        R.id.tv_pay_yes_next -> {
                            (findViewCached(R.id.cbVipAgreement) as CheckBox).isChecked = true
                            if (vipList != null && vipList!!.size > 0) {
                                val bean = vipList!![vipAdapter.selectPosition]
                                // payChannel "WEIXIN_PAY" maps to the presenter channel "WEIXIN".
                                // Any value other than the two known ones creates no order.
                                if (TextUtils.equals(payChannel, "WEIXIN_PAY")) {
                                    vipPresenter.createOrder("WEIXIN", bean.pid, isAlipayInstalled)
                                } else if (TextUtils.equals(payChannel, "ALIPAY")) {
                                    vipPresenter.createOrder("ALIPAY", bean.pid, isAlipayInstalled)
                                }
                            } else {
                                showToast("产品未配置")
                            }
                        }
                    }
                }
            })
        payYesDialog!!.show()
    }

    //启动闪光动画并设置点击监听
    private fun initListeners() {
        (findViewCached(R.id.shimmer_text) as ShimmerLayout?)
            ?.postDelayed({ if (!isDestroyed) startTextShimmer(this) }, 200)

        (findViewCached(R.id.shimmer_bottom) as ShimmerLayout?)
            ?.postDelayed({ if (!isDestroyed) startBottomShimmer(this) }, 200)
        (findViewCached(R.id.iv_left_icon) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.tvVipPay) as TextView).setOnClickListener(this)
        (findViewCached(R.id.tvVipBottom) as TextView).setOnClickListener(this)
        (findViewCached(R.id.tvVipAgreement) as TextView).setOnClickListener(this)
        (findViewCached(R.id.ll_vip_alipay) as LinearLayout).setOnClickListener(this)
        (findViewCached(R.id.ll_vip_wx) as LinearLayout).setOnClickListener(this)
        (findViewCached(R.id.cbVipAgreement) as CheckBox).setOnCheckedChangeListener(this)
    }

    /**
     * Starts the shimmer sweep and a 700 ms Pulse repeated forever on the same view. initListeners
     * posts this 200 ms after setup and skips it if the activity is already destroyed.
     */
    private fun startTextShimmer(activity: VipActivity) {
        (activity.findViewCached(R.id.shimmer_text) as ShimmerLayout?)?.startShimmerAnimation()
        shimmerTextAnim =
            YoYo.with(Techniques.Pulse).duration(700).repeat(YoYo.INFINITE)
                .playOn(activity.findViewCached(R.id.shimmer_text))
    }

    /**
     * Same as startTextShimmer, but for the bottom button area, stored in shimmerBottomAnim.
     */
    private fun startBottomShimmer(activity: VipActivity) {
        (activity.findViewCached(R.id.shimmer_bottom) as ShimmerLayout?)?.startShimmerAnimation()
        shimmerBottomAnim =
            YoYo.with(Techniques.Pulse).duration(700).repeat(YoYo.INFINITE)
                .playOn(activity.findViewCached(R.id.shimmer_bottom))
    }

    //给RecyclerView赋值
    private lateinit var vipAdapter: VipAdapter

    /**
     * Builds the grid only for a non-empty list, so vipAdapter stays uninitialized otherwise.
     * Reading a lateinit before assignment throws, which is why every use of selectPosition first
     * checks vipList.
     */
    private fun setupVipRecycler() {
        if (vipList != null && vipList!!.size > 0) {
            // Three plans per row.
            val gridLayoutManager = GridLayoutManager(this, 3)
            (findViewCached(R.id.rvVip) as RecyclerView).layoutManager = gridLayoutManager
            vipAdapter = VipAdapter(vipList!!)
            (findViewCached(R.id.rvVip) as RecyclerView).adapter = vipAdapter
            // Taps on a plan come back through onVipSelected.
            vipAdapter.setOnVipSelectListener(this)
        }
    }

    //会员规则窗口
    private fun showRuleAgreementDialog() {
        // Also protects the vipAdapter read below, which would fail if no list had loaded.
        if (vipList == null || vipList!!.size <= 0) {
            showToast("产品未配置")
            return
        }
        // The plan is captured when the dialog opens; its pid is what the "next" button orders.
        val bean = vipList!![vipAdapter.selectPosition]
        ruleAgreementDialog = RuleAgreementDialog(context, object : DialogListener() {
            override fun onClick(v: View) {
                if (!isFinishing && ruleAgreementDialog != null && ruleAgreementDialog!!.isShowing
                ) {
                    ruleAgreementDialog!!.dismiss()
                }
                // Only the "next" button orders; any other button just dismisses the dialog.
                when (v.id) {
                    R.id.tv_agreement_next -> {
                        if (TextUtils.equals(payChannel, "WEIXIN_PAY")) {
                            vipPresenter.createOrder("WEIXIN", bean.pid, isAlipayInstalled)
                        } else if (TextUtils.equals(payChannel, "ALIPAY")) {
                            vipPresenter.createOrder(
                                "ALIPAY",
                                bean.pid,
                                isAlipayInstalled
                            )
                        }
                    }
                }
            }
        })
        // Fills the rule text from the plan's remarks, first-day trial value, price and title.
        ruleAgreementDialog!!.setText(
            bean.remarks,
            bean.trialFirstDay,
            bean.price,
            bean.title
        )
        ruleAgreementDialog!!.show()
    }

    /**
     * Picks the visible payment rows from the plan's two flags. With both true, both rows show and
     * payChannel is left as it was. With one true, only that row shows and payChannel is forced to
     * it. For example, moving from a two-channel plan with ALIPAY chosen to a WeChat-only plan
     * switches payChannel to WEIXIN_PAY. With neither true, the rows and payChannel keep their
     * previous state.
     */
    private fun bindVipBean(payBean: VipBean.ListBean) {
        if (payBean.isAlipay && payBean.isWeixin) {
            (findViewCached(R.id.ll_vip_alipay) as LinearLayout).visibility = View.VISIBLE
            (findViewCached(R.id.ll_vip_wx) as LinearLayout).visibility = View.VISIBLE
        } else if (payBean.isAlipay && !payBean.isWeixin) {
            (findViewCached(R.id.ll_vip_alipay) as LinearLayout).visibility = View.VISIBLE
            (findViewCached(R.id.ll_vip_wx) as LinearLayout).visibility = View.GONE
            payChannel = "ALIPAY"
            (findViewCached(R.id.iv_vip_alipay) as ImageView).setImageResource(R.mipmap.ic_vip_enable_blue)
            (findViewCached(R.id.iv_vip_wx) as ImageView).setImageResource(R.mipmap.ic_vip_none)
        } else if (!payBean.isAlipay && payBean.isWeixin) {
            (findViewCached(R.id.ll_vip_alipay) as LinearLayout).visibility = View.GONE
            (findViewCached(R.id.ll_vip_wx) as LinearLayout).visibility = View.VISIBLE
            payChannel = "WEIXIN_PAY"
            (findViewCached(R.id.iv_vip_wx) as ImageView).setImageResource(R.mipmap.ic_vip_enable)
            (findViewCached(R.id.iv_vip_alipay) as ImageView).setImageResource(R.mipmap.ic_vip_none)
        }
        // Null or empty remarks hide the hint with INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        if (!TextUtils.isEmpty(payBean.remarks)) {
            (findViewCached(R.id.tv_vip_hint) as TextView).text = payBean.remarks
            (findViewCached(R.id.tv_vip_hint) as TextView).visibility = View.VISIBLE
        } else {
            (findViewCached(R.id.tv_vip_hint) as TextView).visibility = View.INVISIBLE
        }
        // A non-empty buttonText sets both buttons to it and uses the auto-renewal agreement
        // wording. Otherwise both buttons get the default label and the membership-payment
        // agreement wording.
        if (!TextUtils.isEmpty(payBean.buttonText)) {
            (findViewCached(R.id.tvVipPay) as TextView).text = payBean.buttonText
            (findViewCached(R.id.tvVipBottom) as TextView).text = payBean.buttonText
            (findViewCached(R.id.tvVipAgreement) as TextView).text = "点击购买即表示您同意《自动续费协议》"
        } else {
            (findViewCached(R.id.tvVipPay) as TextView).text = "立即开通"
            (findViewCached(R.id.tvVipBottom) as TextView).text = "立即开通"
            (findViewCached(R.id.tvVipAgreement) as TextView).text = "点击购买即表示您同意《会员付费协议》"
        }
    }

    //显示会员续费协议
    private fun showAgreementDialog(bean: VipBean.ListBean) {
        // isShowCycTips picks the auto-renewal agreement name over the membership-payment one; it
        // is used as both title and body.
        val content = if (bean.isShowCycTips) "自动续费协议" else "会员付费协议"
        CustomDialogAgreement(
            context,
            object : DialogListener() {
                // This listener overrides the two-argument onClick, which receives the dialog
                // itself, so it can dismiss it directly.
                override fun onClick(dialog: Dialog?, view: View?) {
                    dialog?.dismiss()
                    // Only the right ("agree") button continues; the left button just closes the
                    // dialog and the box stays unchecked.
                    when (view?.id) {
                        R.id.dialog_btn_right -> {
                            (findViewCached(R.id.cbVipAgreement) as CheckBox).isChecked = true
                            if (vipList != null && vipList!!.size > 0) {
                                // Reads the current selection at click time rather than using the
                                // bean passed in.
                                val v = vipList!![vipAdapter.selectPosition]
                                // Auto-renew plans still go through PayAgreementDialog and then
                                // RuleAgreementDialog before an order. Other plans order straight
                                // away.
                                if (v.isShowCycTips) {
                                    showPayAgreementDialog()
                                } else {
                                    if (TextUtils.equals(payChannel, "WEIXIN_PAY")) {
                                        vipPresenter.createOrder("WEIXIN", v.pid, isAlipayInstalled)
                                    } else if (TextUtils.equals(payChannel, "ALIPAY")) {
                                        vipPresenter.createOrder(
                                            "ALIPAY",
                                            v.pid,
                                            isAlipayInstalled
                                        )
                                    }
                                }
                            } else {
                                showToast("产品未配置")
                            }
                        }
                    }
                }
            }).apply {
            setTitle(content)
            setContent(content)
            setLeft("不同意")
            setLeftColor(R.color.gray)
            setRight("同意")
            setRightColor(R.color.main_color)
        }.show()
    }

    /**
     * Sets the title bar, then attaches the view before any request so presenter callbacks have a
     * view to reach.
     */
    override fun initData() {
        (findViewCached(R.id.tv_title) as TextView).text = "支付中心"
        (findViewCached(R.id.iv_left_icon) as ImageView).visibility = View.VISIBLE
        (findViewCached(R.id.iv_left_icon) as ImageView).setImageResource(R.mipmap.ic_arrow_back)
        vipPresenter.attachView(this)
        // A non-empty token selects the logged-in plan list; otherwise the guest list is loaded.
        // Both pass whether Alipay can be launched.
        if (!TextUtils.isEmpty(UserSession.instance.getToken())) {
            vipPresenter.loadUserVipList(isAlipayInstalled)
        } else {
            vipPresenter.loadGuestVipList(isAlipayInstalled)
        }
        // Starts the shimmers and wires clicks, including the checkbox listener that keeps
        // agreementChecked in sync.
        initListeners()

    }

    /**
     * This screen uses a non-translucent status bar.
     */
    override fun isTranslucentStatusBar(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_vip
    }

    /**
     * Memoizes findViewById per id. Null lookups are not stored, so a missing view is searched
     * again on the next call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
    /**
     * Lives as long as the activity.
     */
    val viewCache = mutableMapOf<Int, View>()
    /**
     * A null or empty list is ignored, leaving the screen as it was. Otherwise the first plan is
     * bound, and isNeedClick sets the agreement box, which also updates agreementChecked through
     * the change listener.
     */
    override fun onVipDataLoaded(data: VipBean) {
        if (!isFinishing) {
            if (data.list != null && data.list!!.size > 0) {
                vipList = data.list
                if (vipList != null && vipList!!.size > 0) {
                    bindVipBean(vipList!![0])
                    if (data.isNeedClick) {
                        (findViewCached(R.id.cbVipAgreement) as CheckBox).isChecked = true
                    } else {
                        (findViewCached(R.id.cbVipAgreement) as CheckBox).isChecked = false
                    }
                }
                // Built after binding, so the grid and the bound details both start from the same
                // list.
                setupVipRecycler()
            }
        }
    }

    /**
     * "WEIXIN" goes to the WeChat SDK; any other channel, including "ALIPAY", goes to the Alipay
     * path. Null params show a "payment under maintenance" toast for that channel instead.
     */
    override fun onPayParamsReady(channel: String, paramsBean: WxPayParamBean) {
        if (!isFinishing) {
            if (TextUtils.equals(channel, "WEIXIN")) {
                if (paramsBean.params != null) {
                    payWithWeChat(paramsBean)
                } else {
                    showToast("微信支付维护中")
                }
            } else {
                if (paramsBean.params != null) {
                    payWithAlipay(paramsBean)
                } else {
                    showToast("支付宝支付维护中")
                }
            }
        }
    }

    /**
     * Stores the new selection in the adapter, redraws the whole grid, then rebinds channels, hint
     * and buttons for that plan. selectedIndex is used directly as an index into vipList.
     */
    override fun onVipSelected(selectedIndex: Int) {
        vipAdapter.setSelectPosition(selectedIndex)
        vipAdapter.notifyDataSetChanged()
        if (vipList != null && vipList!!.size > 0) {
            val bean = vipList!![selectedIndex]
            bindVipBean(bean)
        }
    }

    /**
     * The VIP flag is saved even if the activity is finishing; only the toast and navigation need
     * a live screen. On success, a logged-out user goes to MobileLoginActivity with KEY_FROM
     * "vip", and a logged-in user goes to MainActivity. A failure changes nothing here.
     */
    override fun onPayResult(success: Boolean) {
        if (success) {
            UserSession.instance.setVip(true)
        }
        if (!isFinishing) {
            if (success) {
                showToast("支付成功")
                if (!UserSession.instance.isLoggedIn()) {
                    //跳转登录页
                    val bundle = Bundle()
                    bundle.putString(MobileLoginActivity.KEY_FROM, "vip")
                    goToActivityWithBundle(MobileLoginActivity::class.java, bundle)
                } else {
                    goToActivity(MainActivity::class.java)
                }
            }
        }
    }

    /**
     * Stops both endless pulse animations and detaches the presenter's view.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (shimmerTextAnim != null) {
            shimmerTextAnim!!.stop()
        }
        if (shimmerBottomAnim != null) {
            shimmerBottomAnim!!.stop()
        }
        vipPresenter.detachView()
    }

    /**
     * Copies the server-issued WeChat fields into a WxPayRequest. Success, failure and cancel all
     * report to checkPayResult with the order tid; only onSuccess passes true.
     */
    fun payWithWeChat(wxPayParamBean: WxPayParamBean) {
        val params = wxPayParamBean.params

        val api = WxApi.getInstance()

        val request = WxPayRequest().apply {
            setTimeStamp(params.timestamp)
            setSign(params.sign)
            setPrepayId(params.prepayid)
            setPartnerId(params.partnerid)
            setAppId("YOUR_WECHAT_APP_ID")
            setNonceStr(params.noncestr)
            setPackageValue(params.packageX)
        }
        PayLauncher.pay(api, this, request, object : PayCallback {
            override fun onSuccess() {
                vipPresenter.checkPayResult(wxPayParamBean.tid.toString(), true)
            }

            override fun onFailure(errCode: Int, errMsg: String?) {
                vipPresenter.checkPayResult(wxPayParamBean.tid.toString(), false)
            }

            override fun cancel() {
                vipPresenter.checkPayResult(wxPayParamBean.tid.toString(), false)
            }
        })

    }

    /**
     * A missing bundle or missing IS_GUIDE key leaves fromGuide false, so leaving the screen just
     * finishes it.
     */
    override fun readIntentExtras(bundle: Bundle?) {
        super.readIntentExtras(bundle)
        if (bundle != null) {
            fromGuide = bundle.getBoolean("IS_GUIDE", false)
        }
    }

    /**
     * Hands the string to whatever app handles ACTION_VIEW for it.
     */
    fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * When params.isSign is true, params.params is opened as a URL and the Alipay SDK is not used.
     * If reading isSign throws, the error is logged and the SDK path runs. Otherwise params.params
     * is the order info string.
     */
    fun payWithAlipay(paramsBean: WxPayParamBean) {
        try {
            if (paramsBean.params.isSign) {
                openUrl(paramsBean.params.params)
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val config = PayConfig()
        val request = PayRequest().apply {
            setOrderInfo(paramsBean.params.params)
        }

        // Success and cancel go to checkPayResult. Failure instead reports resultStatus to
        // reportPayError and shows the SDK message when it is non-empty.
        PayLauncher.pay(config, this, request, object : PayCallback {
            override fun onSuccess() {
                vipPresenter.checkPayResult(paramsBean.tid.toString(), true)
            }

            override fun onFailure(resultStatus: Int, message: String?) {
                vipPresenter.reportPayError(resultStatus)
                if (!TextUtils.isEmpty(message)) {
                    showToast(message)
                }
            }

            override fun cancel() {
                vipPresenter.checkPayResult(paramsBean.tid.toString(), false)
            }
        })
    }

    /**
     * Recomputed on every read: true when some activity resolves the alipays scheme intent. Any
     * exception during the lookup yields false.
     */
    val isAlipayInstalled: Boolean
        get() {
            return try {
                val uri: Uri = Uri.parse("alipays://platformapi/startApp")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val componentName: ComponentName? = intent.resolveActivity(context.packageManager)
                componentName != null
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

    /**
     * Mirrors the checkbox into agreementChecked, which the pay buttons read.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        agreementChecked = isChecked
    }

    /**
     * Clicks that ClickFilter flags as too fast for the same id are dropped without action.
     */
    override fun onClick(v: View?) {
        when {
            ClickFilter.isFastClick(v?.id) -> {
            }

            else -> when (v?.id) {
                // The back icon follows the same rule as the back key: a non-VIP with loaded plans
                // sees the retention dialog, and anyone else leaves.
                R.id.iv_left_icon -> {
                    if (!UserSession.instance.isVip()) {
                        if (vipList != null && vipList!!.size > 0) {
                            val bean = vipList!![vipAdapter.selectPosition]
                            showPayYesDialog(bean)
                        } else {
                            if (fromGuide) {
                                goToActivity(MainActivity::class.java)
                            } else {
                                finish()
                            }
                        }
                    } else {
                        if (fromGuide) {
                            goToActivity(MainActivity::class.java)
                        } else {
                            finish()
                        }
                    }
                }

                // Manual channel switch; only payChannel and the two radio icons change.
                R.id.ll_vip_alipay -> {
                    payChannel = "ALIPAY"
                    (findViewCached(R.id.iv_vip_alipay) as ImageView).setImageResource(R.mipmap.ic_vip_enable_blue)
                    (findViewCached(R.id.iv_vip_wx) as ImageView).setImageResource(R.mipmap.ic_vip_none)
                }

                // WeChat uses a different enabled icon from the Alipay row.
                R.id.ll_vip_wx -> {
                    payChannel = "WEIXIN_PAY"
                    (findViewCached(R.id.iv_vip_wx) as ImageView).setImageResource(R.mipmap.ic_vip_enable)
                    (findViewCached(R.id.iv_vip_alipay) as ImageView).setImageResource(R.mipmap.ic_vip_none)
                }

                // Unchecked agreement opens the agreement dialog first. If checked and the plan is
                // auto-renew, it opens PayAgreementDialog, then RuleAgreementDialog, then the
                // order. If checked and not auto-renew, the order is created immediately for the
                // current payChannel.
                R.id.tvVipPay, R.id.tvVipBottom -> {
                    if (vipList != null && vipList!!.size > 0) {
                        val bean = vipList!![vipAdapter.selectPosition]
                        if (!agreementChecked) {
                            showAgreementDialog(bean)
                        } else {
                            if (bean.isShowCycTips) {
                                showPayAgreementDialog()
                            } else {
                                if (TextUtils.equals(payChannel, "WEIXIN_PAY")) {
                                    vipPresenter.createOrder("WEIXIN", bean.pid, isAlipayInstalled)
                                } else if (TextUtils.equals(payChannel, "ALIPAY")) {
                                    vipPresenter.createOrder("ALIPAY", bean.pid, isAlipayInstalled)
                                }
                            }
                        }
                    } else {
                        showToast("产品未配置")
                    }
                }

                // Opens the membership agreement page in WebActivity, titled with the members_name
                // string.
                R.id.tvVipAgreement -> {
                    val bundle = Bundle()
                    bundle.putString("web_title", getString(R.string.members_name))
                    bundle.putString("web_url", UrlConfig.getVipAgreementUrl())
                    launchActivity(WebActivity::class.java, bundle)
                }
            }
        }
    }

    /**
     * Back is always consumed (returns true), so the default back handling never runs; other keys
     * go to super. The branching matches the back icon's.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!UserSession.instance.isVip()) {
                if (vipList != null && vipList!!.size > 0) {
                    val bean = vipList!![vipAdapter.selectPosition]
                    showPayYesDialog(bean)
                } else {
                    if (fromGuide) {
                        goToActivity(MainActivity::class.java)
                    } else {
                        finish()
                    }
                }
            } else {
                if (fromGuide) {
                    goToActivity(MainActivity::class.java)
                } else {
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
