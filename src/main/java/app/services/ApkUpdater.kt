/*
 * Downloads an APK into the external cache and hands it to the system installer. startDownload
 * stores the activity and a hashed file name, shows a progress dialog and starts the download; on
 * success DownloadCallback calls checkAndInstall. On Android O and later without install
 * permission, the user is sent to settings, and onResume finishes the install on return. All state
 * lives in this singleton, so a new startDownload overwrites the previous activity and file name.
 */
package app.services

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.downloader.Progress
import com.lorroza.miniscan.MintsApplication
import com.lorroza.miniscan.R
import com.lorroza.miniscan.ui.widgets.DownloadProgressDialog
import com.lorroza.miniscan.utils.HashUtils
import com.lorroza.miniscan.utils.ToastHelper

import downloader.DownloadError
import downloader.Downloader
import downloader.OnDownloadListener

import java.io.File

/**
 * An Activity is held in a static field, hence the lint suppression; reset drops that reference.
 */
@SuppressLint("StaticFieldLeak")
object ApkUpdater {

    interface DownloadListener {
        fun onStart()
        fun onSuccess(path: String)
    }

    /**
     * Computed once when the object is first used; launchInstall rebuilds the file path from this
     * and apkName, so both must match what Downloader wrote.
     */
    private val downloadDir: String =
        MintsApplication.getContext().externalCacheDir?.path + "/Download/"
    private var activity: Activity? = null
    private var apkName: String = ""
    /**
     * Set only when the user is sent to install settings, and cleared in onResume once permission
     * is granted.
     */
    private var pendingInstall: Boolean = false
    private var listener: DownloadListener? = null
    private var progressDialog: DownloadProgressDialog? = null

    /**
     * Dismisses the dialog and cancels every download, so no later callback shows UI for a stale
     * activity.
     */
    fun reset() {
        activity = null
        listener = null
        progressDialog?.dismiss()
        progressDialog = null
        Downloader.cancelAll()
    }

    fun startDownload(activity: Activity, downloadUrl: String) {
        this.activity = activity
        // Hashes the current time plus user id, so each download gets a fresh name instead of
        // overwriting an earlier file.
        this.apkName = HashUtils.hash("${System.currentTimeMillis()}${UserSession.instance.userId}") + ".apk"
        listener?.onStart()
        downloadApk(downloadUrl)
    }

    /**
     * After a return from settings, installs only if a request is pending and permission is now
     * granted; otherwise the flag stays set for a later resume.
     */
    fun onResume() {
        try {
            if (pendingInstall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val context = MintsApplication.getContext()
                if (context.packageManager.canRequestPackageInstalls()) {
                    launchInstall()
                    pendingInstall = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun checkAndInstall() {
        checkInstallPermission()
    }

    private fun downloadApk(downloadUrl: String) {
        val act = activity ?: return

        progressDialog = DownloadProgressDialog(act)
        progressDialog?.show()

        Downloader.download(downloadUrl, downloadDir, apkName)
            .build()
            .setOnProgressListener { progress -> onDownloadProgress(progress) }
            .start(DownloadCallback())
    }

    private fun onDownloadProgress(progress: Progress) {
        // Posts the dialog update to the UI thread, and drops it once the activity is finishing.
        activity?.takeUnless { it.isFinishing }?.runOnUiThread {
            updateProgress(progress)
        }
    }

    private fun updateProgress(progress: Progress) {
        progressDialog?.setProgress(progress)
    }

    private fun launchInstall() {
        val act = activity ?: return
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val apkFile = File(downloadDir + apkName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val apkUri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(
                    act, "${act.packageName}.fileprovider", apkFile
                )
                intent.flags = intent.flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                apkUri = Uri.fromFile(apkFile)
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

            // Grants the URI to every activity that can handle the intent, so whichever installer
            // is picked can read the file.
            val resInfoList = act.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                act.grantUriPermission(
                    resolveInfo.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            act.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkInstallPermission() {
        val act = activity ?: return
        val context = MintsApplication.getContext()
        // On O and later, installing unknown apps needs per-app permission; without it a
        // non-cancelable dialog is shown whose OK button opens the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            showPermissionDialog(act,
                "安装权限",
                "需要打开允许来自此来源，请去设置中开启此权限",
                DialogInterface.OnClickListener { dialog, which ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        openInstallSettings()
                    }
                })
        } else {
            launchInstall()
        }
    }

    private fun showPermissionDialog(
        context: Context?,
        title: String?,
        message: String?,
        listener: DialogInterface.OnClickListener?
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("确定", listener)
        builder.setCancelable(false)
        builder.setIcon(R.mipmap.ic_launcher_main)
        builder.create().show()
    }

    private fun openInstallSettings() {
        val act = activity ?: return
        pendingInstall = true
        val packageURI = Uri.parse("package:" + act.packageName)
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        act.startActivity(intent)
    }

    class DownloadCallback internal constructor() : OnDownloadListener {
        /**
         * Does nothing when the activity is gone or finishing, so neither the listener nor the
         * install runs then.
         */
        override fun onDownloadSuccess() {
            activity?.takeUnless { it.isFinishing }?.let {
                progressDialog?.dismiss()
                try {
                    listener?.onSuccess(downloadDir + apkName)
                    checkAndInstall()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onDownloadError(error: DownloadError) {
            activity?.takeUnless { it.isFinishing }?.let {
                progressDialog?.dismiss()
                ToastHelper.showDownloadError()
            }
        }
    }

}
