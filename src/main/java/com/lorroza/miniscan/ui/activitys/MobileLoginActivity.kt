/*
 * Shows activity_main with nothing to initialise; KEY_FROM is the extra key a caller sets to say
 * where it came from, as the VIP page does with vip.
 */
package com.lorroza.miniscan.ui.activitys

import com.lorroza.miniscan.R
import com.lorroza.miniscan.ui.activitys.base.BaseActivity

//手机号登录页：本项目中只作为跳转目标
class MobileLoginActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initData() {
    }

    companion object {
        const val KEY_FROM = "key_from"
    }
}
