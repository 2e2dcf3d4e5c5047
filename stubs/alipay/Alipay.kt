// Stand-in for the pay SDK's Alipay config and request (a billing service, not served by a
// package registry): the request keeps the order info it is given; no payment is ever made.
package alipay

class PayConfig

class PayRequest {
    var orderInfo: String? = null
        private set

    fun setOrderInfo(value: String?) {
        orderInfo = value
    }
}
