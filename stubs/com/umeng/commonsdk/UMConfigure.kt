// Stand-in for the Umeng analytics SDK's configuration entry (not served by a package registry):
// it does no reporting, it keeps what the app told it so that a run can read it.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {

    const val DEVICE_TYPE_PHONE = 1

    var logging = true
    var preInitKey: String? = null
    var appKey: String? = null
    var channel: String? = null
    var policyGranted: Boolean? = null

    fun setLogEnabled(enabled: Boolean) {
        logging = enabled
    }

    fun preInit(context: Context, appKey: String?, channel: String?) {
        preInitKey = appKey
        this.channel = channel
    }

    /**
     * deviceType and pushSecret are ignored here, though Umeng's init takes them.
     */
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        this.appKey = appKey
        this.channel = channel
    }

    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        policyGranted = granted
    }
}
