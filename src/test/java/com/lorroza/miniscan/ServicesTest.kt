/*
 * Runs the update download and the file upload against the local stub backend under Robolectric,
 * with MainActivity as host. The download tests check the progress dialog, the install intent
 * served through the file provider, the unknown-sources settings detour resumed by onResume, and
 * the failure toast. The upload tests check the credential failure, the stored object and its URL,
 * and a missing file.
 */
package com.lorroza.miniscan

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import app.services.ApkUpdater
import app.services.OssUploader
import backend.StubBackend
import com.lorroza.miniscan.ui.activitys.MainActivity
import com.lorroza.miniscan.ui.widgets.DownloadProgressDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var stub: String

    @Before
    fun setUp() {
        // The stub must be running and UrlConfig pointing at it before the activity is created.
        stub = startStub()
        controller.setup()
    }

    @After
    fun tearDown() {
        // Resets ApkUpdater after each test so the next test's download starts from reset state.
        ApkUpdater.reset()
    }

    private fun download(file: String, canInstall: Boolean) {
        // Install permission is set on the shadow package manager before the download starts.
        shadowOf(controller.get().packageManager).setCanRequestPackageInstalls(canInstall)
        ApkUpdater.startDownload(controller.get(), "$stub/files/$file")
        // The progress dialog must be the latest dialog right after startDownload returns; its
        // dismissal marks the end of the download.
        val progress = ShadowDialog.getLatestDialog() as DownloadProgressDialog
        waitUntil("the download") { !progress.isShowing }
    }

    private fun assertInstallIntent(intent: Intent) {
        // Pairs action and type so one assertion checks both.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        val uri = intent.data!!
        // Drops the file name and compares the rest, so only the provider authority and the
        // download folder are checked.
        assertEquals("content://com.lorroza.miniscan.fileprovider/download/", uri.toString().substringBeforeLast('/') + "/")
        // Reading through the content resolver shows the provider serves the downloaded file, byte
        // for byte equal to what the stub sent.
        val bytes = controller.get().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(StubBackend.apkBytes, bytes)
    }

    @Test
    fun downloadedApkIsInstalledThroughTheFileProvider() {
        download("update.apk", canInstall = true)
        // A finished download leaves the bar at 100.
        assertEquals(100, (ShadowDialog.getLatestDialog() as DownloadProgressDialog).progress)
        assertInstallIntent(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun withoutInstallPermissionTheSettingsScreenOpensAndInstallFollowsOnReturn() {
        download("update.apk", canInstall = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the prompt must open this package's unknown-sources settings; the install
        // follows only after permission is granted and the activity resumes, since
        // BaseActivity.onResume calls ApkUpdater.onResume.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(controller.get().mainLooper).idle()
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.lorroza.miniscan", settings.dataString)
        shadowOf(controller.get().packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertInstallIntent(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun failedDownloadToasts() {
        download("missing.apk", canInstall = true)
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        // A failed download starts no install.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    private fun upload(path: String): List<String> {
        // A thread-safe list, since the callback may run on an upload thread while waitUntil reads
        // it on the test thread.
        val results = CopyOnWriteArrayList<String>()
        OssUploader.getInstance()!!.setCallback(object : OssUploader.UploadCallback {
            override fun onUploadSuccess(url: String) { results += url }
            override fun onUploadFailure(info: String) { results += "failure: $info" }
        })
        OssUploader.getInstance()!!.upload("img", path)
        waitUntil("the upload") { results.isNotEmpty() }
        return results
    }

    //凭证在 SDK 中缓存到临近过期，所以先试无凭证，再试正常上传
    @Test
    fun uploadNeedsATokenThenPutsTheFileAndReturnsItsUrl() {
        // The user id set here must appear in the uploaded object's path.
        MintsApplication.getContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)
            .edit().putString("user_id", "u42").commit()
        // 5000 bytes counting 0 to 255 and wrapping, so a wrong or truncated upload would differ.
        val file = File(controller.get().cacheDir, "scan.jpeg").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        StubBackend.stsAvailable = false
        // Without credentials the upload fails with the server-error message and stores nothing.
        assertEquals("failure: 服务器开小差了", upload(file.path)[0])
        assertTrue(StubBackend.objects.isEmpty())
        StubBackend.stsAvailable = true
        val url = upload(file.path).single()
        // The URL path must carry the img folder, an eight-digit day, the user id set above and a
        // numbered jpeg name.
        assertTrue(url, Regex("https://bucket.scanapp.example/pkg_camera/img/\\d{8}/u42/img_\\d+\\.jpeg").matches(url))
        // The stub stores objects under a bucket prefix plus the URL's path, and the stored bytes
        // must equal the file.
        assertArrayEquals(file.readBytes(), StubBackend.objects["mints-sh/" + url.substringAfter(".example/")])
    }

    @Test
    fun missingFileIsReported() {
        // A missing path fails at once with exactly one failure callback.
        assertEquals(listOf("failure: 路径不存在"), upload("/no/such/file.jpeg"))
    }
}
