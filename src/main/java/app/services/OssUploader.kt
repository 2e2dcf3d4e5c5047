/*
 * Uploads local files as .jpeg objects to an object storage bucket using temporary credentials. A
 * lazily created singleton builds one client whose credential provider fetches a federation token
 * from the app's server. upload checks the file, builds a dated per-user object key and puts it
 * asynchronously with CRC64 checking. Results go to the single UploadCallback given to
 * setCallback, so the most recent caller receives every outcome, including token failures.
 */
package app.services

import android.content.Context

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.lorroza.miniscan.MintsApplication
import com.lorroza.miniscan.utils.DateFormatter
import config.UrlConfig

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import org.json.JSONObject

class OssUploader private constructor() {

    private val context: Context = MintsApplication.getContext()
    private var ossClient: OSS? = null
    private var uploadTask: OSSAsyncTask<*>? = null
    private var callback: UploadCallback? = null

    companion object {
        private val TAG = OssUploader::class.java.simpleName
        private var instance: OssUploader? = null

        /**
         * Synchronized so that concurrent first calls share one instance; the client is built
         * once, in the constructor.
         */
        @Synchronized
        fun getInstance(): OssUploader? {
            if (instance == null) {
                instance = OssUploader()
            }
            return instance
        }
    }

    init {
        initClient()
    }

    private fun initClient() {
        val credentialProvider = object : OSSFederationCredentialProvider() {
            // The SDK calls this when it needs credentials. It makes a blocking HTTP GET and
            // expects data.credentials with four string fields; any failure is reported to the
            // current callback and returns null.
            override fun getFederationToken(): OSSFederationToken? {
                try {
                    val requestUrl = UrlConfig.baseUrl + "common/reqOssTstToken/camera"
                    val url = URL(requestUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    // The connection is closed even when reading fails.
                    val response = try { IOUtils.readStreamAsString(conn.inputStream, "utf-8") } finally { conn.disconnect() }
                    val responseObj = JSONObject(response)
                    val data = responseObj.getJSONObject("data")
                    val credentials = data.getJSONObject("credentials")
                    val accessKeyId = credentials.getString("accessKeyId")
                    val accessKeySecret = credentials.getString("accessKeySecret")
                    val securityToken = credentials.getString("securityToken")
                    val expiration = credentials.getString("expiration")

                    return OSSFederationToken(
                        accessKeyId,
                        accessKeySecret,
                        securityToken,
                        expiration
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback?.onUploadFailure("服务器开小差了")
                }
                return null
            }
        }

        // Sets 15-second connect and socket timeouts, at most 5 parallel requests, and up to 2
        // retries per failed request.
        val conf = ClientConfiguration().apply {
            connectionTimeout = 15 * 1000
            socketTimeout = 15 * 1000
            maxConcurrentRequest = 5
            maxErrorRetry = 2
        }

        val endPoint = UrlConfig.ossEndpoint
        ossClient = OSSClient(context, endPoint, credentialProvider, conf)
    }

    /**
     * Example: keyType "front" yields pkg_camera/img/<date>/<userId>/front_<millis>.jpeg; the
     * millisecond suffix keeps repeated uploads of one type apart.
     */
    private fun buildObjectKey(keyType: String): String {
        val pathPrefix = "pkg_camera/img"
        val date = DateFormatter.format(Date(), DateFormatter.defaultPattern())
        return "$pathPrefix/$date/${UserSession.instance.userId}/${keyType}_${System.currentTimeMillis()}.jpeg"
    }

    fun setCallback(callback: UploadCallback?) {
        this.callback = callback
    }

    /**
     * A missing file is reported through the callback and nothing is uploaded; type only names the
     * object key.
     */
    fun upload(type: String, localFile: String) {
        val file = File(localFile)
        if (!file.exists()) {
            callback?.onUploadFailure("路径不存在")
            return
        }
        val objectKey = buildObjectKey(type)
        val put = PutObjectRequest("mints-sh", objectKey, localFile)

        putObject(put, objectKey)
    }

    private fun putObject(put: PutObjectRequest, objectKey: String) {
        // Asks the SDK to verify the upload with a CRC64 checksum.
        put.crC64 = OSSRequest.CRC64Config.YES
        // The result is reported to whichever callback is set when the task finishes, not when it
        // started.
        uploadTask = ossClient?.asyncPutObject(put, object :
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                // 请求成功
                val url = "https://bucket.scanapp.example/$objectKey"
                callback?.onUploadSuccess(url)
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // 请求异常
                val msg = clientException.toString()
                // Prefers the service error text and falls back to the client exception's text.
                val info = serviceException?.toString() ?: msg
                callback?.onUploadFailure(info)
            }
        })
    }

    interface UploadCallback {
        fun onUploadSuccess(url: String)
        fun onUploadFailure(info: String)
    }
}
