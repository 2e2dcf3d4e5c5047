/*
 * Reads an application meta-data value from the manifest as a string.
 */
package com.lorroza.miniscan.utils

import android.content.Context
import android.content.pm.PackageManager

//读取清单中的 meta-data 配置
object AppConfig {

    operator fun get(context: Context, key: String): String {
        val info = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // No meta-data block or a missing key gives an empty string; non-string values are
        // converted with toString.
        return info.metaData?.get(key)?.toString() ?: ""
    }
}
