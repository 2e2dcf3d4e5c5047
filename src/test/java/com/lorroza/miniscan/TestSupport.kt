package com.lorroza.miniscan

import android.os.Looper
import backend.StubBackend
import config.UrlConfig
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

//启动本机 stub 后端（每个 JVM 一次），清空其状态，并把 UrlConfig 指向它
fun startStub() {
    val url = StubBackend.start()
    StubBackend.reset()
    UrlConfig.baseUrl = "$url/camera-api/"
    UrlConfig.ossEndpoint = url
}

//运行主线程消息直到条件成立（最多 10 秒）
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}
