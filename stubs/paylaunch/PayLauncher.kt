// Stand-in for the pay SDK's launcher (a billing service, not served by a package registry). It
// opens no pay app and takes no money: every pay answers unpaid (cancel) on the main thread,
// unless a test's own call has set `outcome` for the next pay.
package paylaunch

import alipay.PayConfig
import alipay.PayRequest
import android.app.Activity
import android.os.Handler
import android.os.Looper
import paycallback.PayCallback
import wxpay.WxApi
import wxpay.WxPayRequest

object PayLauncher {

    private val unpaid: (PayCallback) -> Unit = { it.cancel() }

    //只在测试自己的调用中设置，用过一次即恢复为未支付
    var outcome: (PayCallback) -> Unit = unpaid
    var lastRequest: Any? = null

    fun pay(api: WxApi, activity: Activity, request: WxPayRequest, callback: PayCallback) {
        answer(request, callback)
    }

    fun pay(config: PayConfig, activity: Activity, request: PayRequest, callback: PayCallback) {
        answer(request, callback)
    }

    private fun answer(request: Any, callback: PayCallback) {
        lastRequest = request
        val result = outcome
        outcome = unpaid
        Handler(Looper.getMainLooper()).post { result(callback) }
    }
}
