// Stand-in for the pay SDK's WeChat Pay client and request (a billing service, not served by a
// package registry): the request keeps the fields it is given; no payment is ever made.
package wxpay

class WxApi private constructor() {
    companion object {
        private val api = WxApi()

        fun getInstance(): WxApi = api
    }
}

class WxPayRequest {
    val fields = mutableMapOf<String, String?>()

    fun setTimeStamp(value: String?) { fields["timestamp"] = value }
    fun setSign(value: String?) { fields["sign"] = value }
    fun setPrepayId(value: String?) { fields["prepayid"] = value }
    fun setPartnerId(value: String?) { fields["partnerid"] = value }
    fun setAppId(value: String?) { fields["appid"] = value }
    fun setNonceStr(value: String?) { fields["noncestr"] = value }
    fun setPackageValue(value: String?) { fields["package"] = value }
}
