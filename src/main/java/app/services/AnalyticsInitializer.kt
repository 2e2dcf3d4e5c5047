/*
 * Sets up the analytics SDK in two stages: preInit registers the app key from AppConfig and the
 * channel with logging off, and init completes setup, enables automatic page collection and then
 * reports policy consent as granted.
 */
package app.services

import android.app.Application

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.lorroza.miniscan.utils.AppConfig

object AnalyticsInitializer {

    private val TAG = AnalyticsInitializer::class.java.simpleName

    fun init(application: Application, channel: String) {
        try {
            UMConfigure.init(
                application, AppConfig[application, "UMENG_KEY"], channel,
                UMConfigure.DEVICE_TYPE_PHONE, ""
            )
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when init threw, because the catch above swallows the exception.
        submitPolicyGrant(application)
    }

    fun preInit(application: Application, channel: String) {
        UMConfigure.setLogEnabled(false)
        UMConfigure.preInit(application, AppConfig[application, "UMENG_KEY"], channel)
    }

    fun submitPolicyGrant(application: Application) {
        UMConfigure.submitPolicyGrantResult(application, true)
    }
}
