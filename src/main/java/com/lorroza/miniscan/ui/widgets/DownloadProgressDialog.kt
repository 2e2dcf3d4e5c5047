/*
 * A horizontal bar from 0 to 100 that the user cannot cancel, fed by download progress.
 */
package com.lorroza.miniscan.ui.widgets

import android.app.Activity
import android.app.ProgressDialog

import com.downloader.Progress

//安装包下载进度窗（百分比）
class DownloadProgressDialog(activity: Activity) : ProgressDialog(activity) {

    init {
        setTitle("正在下载")
        setProgressStyle(STYLE_HORIZONTAL)
        setCancelable(false)
        max = 100
    }

    fun setProgress(progress: Progress) {
        // A total of zero or less leaves the bar unchanged; otherwise 512000 of 2048000 bytes
        // gives 512000 * 100 / 2048000 = 25, computed in Long before narrowing.
        if (progress.totalBytes > 0) {
            setProgress((progress.currentBytes * 100 / progress.totalBytes).toInt())
        }
    }
}
