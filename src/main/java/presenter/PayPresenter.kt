/*
 * Each public call builds a query path and passes request a handler written as a VipView
 * extension, so handlers call view methods directly. Only checkPayResult reports a failed call, as
 * unpaid; failed plan or order calls never reach the view, and reportPayError ignores its reply.
 * attachView must come before the calls whose results matter, and detachView drops replies still
 * in flight.
 */
package presenter

import android.os.Handler
import android.os.Looper

import app.services.UserSession
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorroza.miniscan.mvp.model.VipBean
import com.lorroza.miniscan.mvp.model.WxPayParamBean
import config.UrlConfig
import contract.VipView

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

//会员套餐、下单与支付结果：请求在后台线程，结果回到主线程交给已绑定的页面
class PayPresenter {

    private var view: VipView? = null
    /**
     * One Gson instance shared by all request threads.
     */
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun attachView(view: VipView) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    fun loadUserVipList(isAlipayInstalled: Boolean) {
        loadVipList("userList", isAlipayInstalled)
    }

    fun loadGuestVipList(isAlipayInstalled: Boolean) {
        loadVipList("guestList", isAlipayInstalled)
    }

    private fun loadVipList(list: String, isAlipayInstalled: Boolean) {
        // Without a data object in the reply, onVipDataLoaded is not called at all.
        request("vip/$list?alipayInstalled=$isAlipayInstalled") { data ->
            data?.let { onVipDataLoaded(gson.fromJson(it, VipBean::class.java)) }
        }
    }

    fun createOrder(channel: String, pid: String?, isAlipayInstalled: Boolean) {
        // As with the plan list, a reply without a data object means onPayParamsReady is never
        // called.
        request("order/create?channel=$channel&pid=${encode(pid)}&alipayInstalled=$isAlipayInstalled") { data ->
            data?.let { onPayParamsReady(channel, gson.fromJson(it, WxPayParamBean::class.java)) }
        }
    }

    //客户端的支付结果只作参考，以后台查询到的订单状态为准
    fun checkPayResult(tid: String, clientSuccess: Boolean) {
        // Unpaid unless the reply's data has paid set to true, so a failed call or a missing field
        // counts as unpaid.
        request("order/check?tid=${encode(tid)}&clientSuccess=$clientSuccess") { data ->
            onPayResult(data?.get("paid")?.asBoolean == true)
        }
    }

    fun reportPayError(resultStatus: Int) {
        request("order/payError?status=$resultStatus") { }
    }

    /**
     * A null value is sent as an empty parameter; a space becomes +, so vip year is sent as
     * vip+year.
     */
    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    /**
     * Runs the call off the main thread, then hands the response's data (null when the call
     * failed) to [onResult] on the main thread, only while a view is attached.
     */
    private fun request(path: String, onResult: VipView.(JsonObject?) -> Unit) {
        // A new thread per call, so replies may arrive in any order.
        Thread {
            val data = try {
                val conn = URL(UrlConfig.baseUrl + path).openConnection() as HttpURLConnection
                // The token is read from UserSession when the thread runs and is sent even when
                // empty.
                conn.setRequestProperty("token", UserSession.instance.getToken())
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // An empty body makes fromJson return null and the next call throw; that, like an
                // HTTP error status that makes inputStream throw, ends in the catch below with
                // null.
                gson.fromJson(body, JsonObject::class.java).get("data") as? JsonObject
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // view is read on the main thread when the post runs, so a detachView before then
            // drops the result.
            mainHandler.post { view?.onResult(data) }
        }.start()
    }
}
