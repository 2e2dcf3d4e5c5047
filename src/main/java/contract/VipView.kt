/*
 * Callbacks PayPresenter delivers on the main thread: loaded plans, order parameters with the
 * channel they were requested for, and the backend's verdict on a payment.
 */
package contract

import com.lorroza.miniscan.mvp.model.VipBean
import com.lorroza.miniscan.mvp.model.WxPayParamBean

interface VipView {
    fun onVipDataLoaded(data: VipBean)
    fun onPayParamsReady(channel: String, paramsBean: WxPayParamBean)
    fun onPayResult(success: Boolean)
}
