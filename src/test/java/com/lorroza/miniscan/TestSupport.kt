/*
 * Shared setup for the Robolectric tests: startStub readies the stub backend and points UrlConfig
 * at it, and waitUntil lets background threads and main-thread callbacks finish.
 */
package com.lorroza.miniscan

import android.os.Looper
import androidx.core.content.FileProvider
import app.services.ApkUpdater
import backend.StubBackend
import config.UrlConfig
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

//启动本机 stub 后端（每个 JVM 一次），清空其状态，把 UrlConfig 指向它，返回其地址
fun startStub(): String {
    val url = StubBackend.start()
    StubBackend.reset()
    UrlConfig.baseUrl = "$url/camera-api/"
    UrlConfig.ossEndpoint = url
    // Only referencing the lazy value runs it, on the first call in the JVM; later calls reuse it.
    oneExternalCacheDir
    return url
}

//Android 的进程只有一个外部缓存目录，Robolectric 却每个测试一个。ApkUpdater 与 FileProvider 都只在
//第一次用到时读它，所以让二者在同一个测试里读，读到同一个目录
private val oneExternalCacheDir by lazy {
    ApkUpdater.reset()
    val context = MintsApplication.getContext()
    // The URI is discarded; the call only makes FileProvider read the directory now.
    FileProvider.getUriForFile(context, "com.lorroza.miniscan.fileprovider", File(context.externalCacheDir, "Download/x.apk"))
}

//运行主线程消息直到条件成立（最多 10 秒）
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        // Idling runs posted main-thread work such as PayPresenter's replies; the short sleep lets
        // background threads advance.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checks once more, so a condition met on the last round still passes.
    assertTrue("timed out waiting for $what", condition())
}
