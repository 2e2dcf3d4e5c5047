/*
 * Shows activity_main with nothing to initialise; tests use it as a host page and as a navigation
 * target.
 */
package com.lorroza.miniscan.ui.activitys

import com.lorroza.miniscan.R
import com.lorroza.miniscan.ui.activitys.base.BaseActivity

//主页：本项目中只作为跳转目标
class MainActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initData() {
    }
}
