/*
 * getVipAgreementUrl joins the agreement page path onto baseUrl at call time, so it follows any
 * reassignment of baseUrl.
 */
package config

class UrlConfig {

    companion object {
        //接口地址与 OSS 域名：运行和测试时指向本机的 stub 后端
        var baseUrl = "https://api.scanapp.example/camera-api/"
        var ossEndpoint = "https://oss-cn-shanghai.aliyuncs.com"

        fun getVipAgreementUrl(): String = baseUrl + "h5/vipAgreement.html"
    }
}
