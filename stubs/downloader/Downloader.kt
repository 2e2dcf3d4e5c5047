// Stand-in for the download library (its maker's package is not served here). It does the real
// work: an HTTP download into dir/name on its own thread, progress and the result delivered on
// the main thread; cancelAll() stops every download under way, and a stopped one reports nothing.
package downloader

import android.os.Handler
import android.os.Looper
import com.downloader.Progress
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

interface OnDownloadListener {
    fun onDownloadSuccess()
    fun onDownloadError(error: DownloadError)
}

class DownloadError(val responseCode: Int, val message: String?)

object Downloader {

    internal val running = mutableSetOf<DownloadRequest>()

    fun download(url: String, dir: String, name: String) = DownloadRequest(url, File(dir, name))

    @Synchronized
    fun cancelAll() {
        running.forEach { it.cancelled = true }
        running.clear()
    }
}

class DownloadRequest(private val url: String, private val file: File) {

    @Volatile
    internal var cancelled = false
    private var progressListener: ((Progress) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    fun build() = this

    fun setOnProgressListener(listener: (Progress) -> Unit) = apply { progressListener = listener }

    /**
     * This start returns nothing, unlike the library's start, which returns the download's id.
     */
    fun start(listener: OnDownloadListener) {
        synchronized(Downloader) { Downloader.running += this }
        Thread {
            var code = 0
            val error = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) save(conn) else "HTTP $code"
            } catch (e: Exception) {
                e.toString()
            }
            synchronized(Downloader) { Downloader.running -= this }
            deliver {
                if (error == null) listener.onDownloadSuccess() else listener.onDownloadError(DownloadError(code, error))
            }
        }.start()
    }

    //写入文件并上报进度；返回 null 表示完成
    private fun save(conn: HttpURLConnection): String? {
        val total = conn.contentLengthLong
        file.parentFile?.mkdirs()
        conn.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                var done = 0L
                while (!cancelled) {
                    val n = input.read(buffer)
                    if (n < 0) return null
                    output.write(buffer, 0, n)
                    done += n
                    val progress = Progress(done, total)
                    deliver { progressListener?.invoke(progress) }
                }
            }
        }
        return "cancelled"
    }

    private fun deliver(action: () -> Unit) {
        main.post { if (!cancelled) action() }
    }
}
