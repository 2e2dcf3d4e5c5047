/*
 * Base for activities: onCreate applies the status-bar flag, sets the subclass layout, passes the
 * intent extras to readIntentExtras and only then calls initData, so subclasses can rely on extras
 * being read before views are filled. onResume and onPause report the page to PageTracker, and
 * onResume also lets ApkUpdater carry on with a pending install. The navigation helpers differ
 * only in whether the current page is finished.
 */
package com.lorroza.miniscan.ui.activitys.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast

import app.services.ApkUpdater
import app.services.PageTracker

abstract class BaseActivity : Activity() {

    val context: Context
        get() = this

    abstract fun getLayoutId(): Int

    abstract fun initData()

    open fun isTranslucentStatusBar(): Boolean = true

    open fun readIntentExtras(bundle: Bundle?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isTranslucentStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(getLayoutId())
        // intent.extras is null when the intent carries no extras, so overrides must accept null.
        readIntentExtras(intent.extras)
        initData()
    }

    override fun onResume() {
        super.onResume()
        PageTracker.onResume(this)
        //从安装权限设置页返回时继续安装
        ApkUpdater.onResume()
    }

    override fun onPause() {
        super.onPause()
        PageTracker.onPause(this)
    }

    //跳转并关闭当前页
    fun goToActivity(cls: Class<*>) {
        startActivity(Intent(this, cls))
        finish()
    }

    fun goToActivityWithBundle(cls: Class<*>, bundle: Bundle) {
        startActivity(Intent(this, cls).putExtras(bundle))
        finish()
    }

    //跳转，当前页保留
    fun launchActivity(cls: Class<*>, bundle: Bundle) {
        startActivity(Intent(this, cls).putExtras(bundle))
    }

    fun showToast(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
