// Stand-in for the Umeng analytics SDK's page tracking (not served by a package registry):
// it sends nothing, it records each page resume and pause so that a run can read them.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {

    enum class PageMode { AUTO }

    var pageMode: PageMode? = null
    val pageEvents = mutableListOf<String>()

    fun setPageCollectionMode(mode: PageMode) {
        pageMode = mode
    }

    fun onResume(context: Context) {
        pageEvents += "resume:" + context.javaClass.simpleName
    }

    fun onPause(context: Context) {
        pageEvents += "pause:" + context.javaClass.simpleName
    }
}
