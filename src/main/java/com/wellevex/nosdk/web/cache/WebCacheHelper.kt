/*
 * Turns the callback-based config fetch and file download into suspend calls returning Result2,
 * and adds file-system and asset helpers for the web cache. The fetched body becomes a
 * PreloadConfig. Asset zips are unpacked into a directory that listFilesRecursive can index by
 * file name. loadContentTypes fills an extension-to-MIME map from an asset, with a built-in
 * fallback.
 */
package com.wellevex.nosdk.web.cache

import android.content.Context
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ZipUtils
import com.wellevex.network.DownloadUtils
import com.wellevex.network.HttpUtils
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.utils.SafeContinuation2
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class WebCacheHelper {
    companion object{
        /**
         * Suspends until HttpUtils answers. A failure or a blank body yields success false with a
         * message; anything else yields success true with a PreloadConfig built from the body.
         */
        @JvmStatic
        suspend fun loadPreloadConfig(url:String) = suspendCoroutine<Result2<PreloadConfig>> { cont ->
            val safeCont = SafeContinuation2(cont)
            val result2 = Result2<PreloadConfig>()
            HttpUtils.get(url, object : HttpUtils.Callback {
                override fun onFailure(code: Int, msg: String?) {
                    LogUtils.d("OmniWebResourceManager, preloadWeb config request failed, code = $code, msg = $msg")
                    result2.success = false
                    result2.message = msg
                    safeCont.resume(result2)
                }

                override fun onSuccess(result: String?) {
                    LogUtils.d("OmniWebResourceManager, preloadWeb config request: $result")
                    if(result.isNullOrBlank()){
                        result2.success = false
                        result2.message = "get the preload web config is null."
                        safeCont.resume(result2)
                        return
                    }
                    result2.success = true
                    // Success only means a non-blank body: PreloadConfig swallows its own parse
                    // errors, so data may hold default empty fields.
                    result2.data = PreloadConfig(url,result)
                    safeCont.resume(result2)
                }
            })
        }

        /**
         * Suspends until DownloadUtils calls onSuccess or onFailed. The code field is set only on
         * failure, so a successful result keeps Result2's default code.
         */
        @JvmStatic
        suspend fun downloadFile(downloadUrl:String,filePath:String,name:String) = suspendCoroutine<Result2<Any>> { cont ->
            val safeCont = SafeContinuation2(cont)
            val result = Result2<Any>()
            DownloadUtils.downloadFile(downloadUrl,filePath,name,object : DownloadUtils.DownloadListener{
                override fun onSuccess() {
                    LogUtils.d("OmniWebResourceManager, Download completed")
                    result.success = true
                    safeCont.resume(result)
                }

                // Progress is only logged and never resumes the coroutine.
                override fun onProgress(currentLength: Int, totalLength: Int) {
                    LogUtils.d(
                        "OmniWebResourceManager, Download onProgress, current => " +
                                "[$currentLength], total => [$totalLength]"
                    )
                }

                override fun onFailed(code: Int, msg: String) {
                    LogUtils.e("OmniWebResourceManager, Download failed, code = $code, msg = $msg")
                    result.success = false
                    result.code = code
                    result.message = msg
                    safeCont.resume(result)
                }
            }, false)
        }

        /**
         * Walks dir depth first and maps each regular file's bare name to its path. A same-named
         * file found later replaces the earlier entry, and a null listFiles result adds nothing.
         */
        @JvmStatic
        fun listFilesRecursive(dir:File,map:HashMap<String,String>){
            dir.listFiles()?.forEach {
                if(it.isFile){
                    map.put(it.name,it.path)
                }else{
                    listFilesRecursive(it,map)
                }
            }
        }

        /**
         * Reads ContentType.json from assets, which is expected to be one JSON object with string
         * values, and copies each key/value pair into contentTypeMap.
         */
        @JvmStatic
        fun loadContentTypes(context: Context, contentTypeMap: HashMap<String, String>) {
            var inputStream: InputStream? = null
            var bufferedReader: BufferedReader? = null
            try {
                inputStream = context.assets.open("ContentType.json")
                bufferedReader = BufferedReader(InputStreamReader(inputStream))

                val stringBuilder = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
                val jsonObject = JSONObject(stringBuilder.toString())
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A value that is not a string, including JSONObject.NULL, throws
                    // ClassCastException, which lands in the catch with the earlier keys already
                    // stored.
                    contentTypeMap[key] = jsonObject[key] as String? ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Fall back to the basic content types
                contentTypeMap[".html"] = "text/html"
                contentTypeMap[".jpeg"] = "image/jpeg"
                contentTypeMap[".jpg"] = "image/jpeg"
                contentTypeMap[".png"] = "image/png"
                contentTypeMap[".js"] = "application/javascript"
                contentTypeMap[".css"] = "text/css"
            } finally {
                try {
                    inputStream?.close()
                    bufferedReader?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Copies the asset to destDir/temp.zip, extracts it into destDir and deletes the temp
         * file. Open and copy errors propagate to the caller.
         */
        @Throws(Exception::class)
        fun copyAssetPreloadSource(context: Context,assetsFileName: String,config: AssetsPreloadConfigBean,destDir: File){
            val inputStream = context.applicationContext.assets.open(assetsFileName)
            val tempFile = File(destDir, "temp.zip")
            inputStream.use {
                // createNewFile does nothing if temp.zip already exists, but FileOutputStream
                // truncates it, so stale bytes never mix in.
                tempFile.createNewFile()
                val outputStream = FileOutputStream(tempFile)
                outputStream.use {
                    val buffer = ByteArray(1024)
                    var n: Int = -1
                    while (inputStream.read(buffer).also { n = it } != -1) {
                        outputStream.write(buffer, 0, n)
                    }
                }
            }
            LogUtils.d("OmniWebResourceManager, copy $assetsFileName, success: $tempFile")
            ZipUtils.unZipFolder(tempFile.path, destDir.path)
            // Deletion happens only after unZipFolder returns, so temp.zip stays in destDir if
            // extraction throws.
            tempFile.delete()
            LogUtils.d("OmniWebResourceManager, copyAssetWebPreloadSource success")

        }
    }
}
