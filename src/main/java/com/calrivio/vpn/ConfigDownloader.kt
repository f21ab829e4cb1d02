/*
 * Fetches one server's VPN config through ApiService on the IO dispatcher, checks the HTTP status
 * and body, and saves the text under the app's private files directory. It reports either the
 * content with its saved path or a Persian error message. Any exception of type Exception comes
 * back as a DownloadResult.Error and is not rethrown.
 */
package com.calrivio.vpn

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigDownloader(
    private val context: Context,
    private val apiService: ApiService
) {

    private val TAG = "ConfigDownloader"
    private val folderName = "openvpn"

    sealed class DownloadResult {
        data class Success(val content: String, val filePath: String) : DownloadResult()
        data class Error(val message: String) : DownloadResult()
    }

    suspend fun downloadConfig(
        token: String,
        server: Server,
        protocol: String? = null,
        userId: Int? = null
    ): DownloadResult = withContext(Dispatchers.IO) {

        try {

            Log.d("VPN_CONFIG", "Request secure config server id: ${server.id}, protocol: $protocol, userId: $userId")

            Log.d("VPN_CONFIG", "Download started via secure route")

            // 🔒 درخواست امن از مسیر اختصاصی بک‌اند
            val response = apiService.getServerConfig("Bearer $token", server.id, protocol)

            if (!response.isSuccessful) {
                Log.e("VPN_CONFIG", "Secure download failed with code: ${response.code()}")
                // Codes 401, 403 and 404 get their own messages; any other non-success code is
                // shown with its number, so 500 gives the server-error text ending in 500.
                return@withContext when (response.code()) {
                    401 -> DownloadResult.Error("توکن منقضی شده است")
                    403 -> DownloadResult.Error("عدم دسترسی به سرور")
                    404 -> DownloadResult.Error("کانفیگ یافت نشد")
                    else -> DownloadResult.Error("خطای سرور: ${response.code()}")
                }
            }

            // A response body can be read only once, so the text is kept here and reused for the
            // checks, the file and the result.
            val configContent = response.body()?.string()

            if (configContent.isNullOrBlank()) {
                Log.e("VPN_CONFIG", "Download failed: Empty content")
                return@withContext DownloadResult.Error("فایل کانفیگ یافت نشد یا خالی است")
            }

            Log.d("VPN_CONFIG", "Secure download success. Content length: ${configContent.length}")

            // مسیر ذخیره امن در فضای کار‌کننده اپلیکیشن
            val storageDir = File(context.filesDir, folderName)

            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }

            // تشخیص داینامیک پسوند فایل
            val trimmed = configContent.trim()
            val isVless = trimmed.startsWith("vless://") || trimmed.startsWith("{")
            val extension = if (isVless) ".json" else ""
            
            val file = File(storageDir, "${server.id}$extension")

            file.writeText(configContent)

            Log.d("VPN_CONFIG", "File saved path: ${file.absolutePath}")

            DownloadResult.Success(
                content = configContent,
                filePath = file.absolutePath
            )

        } catch (e: Exception) {

            Log.e("VPN_CONFIG", "Download failed: ${e.message}")

            // Failures of the network call and of the file write both end here and get the same
            // internet-error message.
            DownloadResult.Error("خطای اینترنت")
        }
    }
}
