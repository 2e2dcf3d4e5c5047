/*
 * Shows a page whose title and address come from the web_title and web_url extras. BaseActivity
 * calls readIntentExtras before initData, so both fields are set when the views are filled; a
 * missing url loads nothing and a missing title leaves the title empty.
 */
package com.lorroza.miniscan.ui.activitys

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView

import com.lorroza.miniscan.R
import com.lorroza.miniscan.ui.activitys.base.BaseActivity

//网页：标题来自 web_title，加载 web_url
class WebActivity : BaseActivity() {

    private var webTitle: String? = null
    private var webUrl: String? = null

    override fun getLayoutId(): Int = R.layout.activity_web

    override fun readIntentExtras(bundle: Bundle?) {
        webTitle = bundle?.getString("web_title")
        webUrl = bundle?.getString("web_url")
    }

    override fun initData() {
        (findViewById<TextView>(R.id.tv_title)).text = webTitle
        webUrl?.let { findViewById<WebView>(R.id.web_view).loadUrl(it) }
    }
}
