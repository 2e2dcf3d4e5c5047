/*
 * Keeps login and membership state in the user_session preferences through one shared instance; a
 * non-empty token means logged in. Every access goes through MintsApplication's context, so it
 * works only after the application's onCreate has run.
 */
package app.services

import android.content.Context
import android.content.SharedPreferences

import com.lorroza.miniscan.MintsApplication

//登录信息与会员状态，保存在 SharedPreferences 中
class UserSession private constructor() {

    private val prefs: SharedPreferences
        get() = MintsApplication.getContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)

    val userId: String
        get() = prefs.getString("user_id", "") ?: ""

    fun getToken(): String = prefs.getString("token", "") ?: ""

    fun isLoggedIn(): Boolean = getToken().isNotEmpty()

    fun isVip(): Boolean = prefs.getBoolean("is_vip", false)

    fun setVip(vip: Boolean) {
        prefs.edit().putBoolean("is_vip", vip).apply()
    }

    companion object {
        val instance = UserSession()
    }
}
