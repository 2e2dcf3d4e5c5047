/*
 * Forwards activity pause and resume to the analytics SDK for session tracking.
 */
package app.services

import android.content.Context

import com.umeng.analytics.MobclickAgent

object PageTracker {

    fun onPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    fun onResume(context: Context) {
        MobclickAgent.onResume(context)
    }
}
