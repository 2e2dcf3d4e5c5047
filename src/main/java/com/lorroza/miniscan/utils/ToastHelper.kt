/*
 * Shows the download-failure toast through the application context, so no activity is needed; call
 * it on the main thread.
 */
package com.lorroza.miniscan.utils

import android.widget.Toast

import com.lorroza.miniscan.MintsApplication

object ToastHelper {

    fun showDownloadError() {
        Toast.makeText(MintsApplication.getContext(), "下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
