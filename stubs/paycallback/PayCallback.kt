// Stand-in for the pay SDK's result callback (a billing service, not served by a package registry).
package paycallback

interface PayCallback {
    fun onSuccess()
    fun onFailure(errCode: Int, errMsg: String?)
    fun cancel()
}
