/*
 * Serves WebView requests from locally cached copies of web pages' resources. The resources arrive
 * as zip packages described by a remote config and are kept under OmniWebCache/resource/<MD5 of
 * page URL>/<version>, next to a config.json that names the current version. initialize must run
 * first: it copies bundled asset packages, deletes every version folder except the one config.json
 * names, and builds the in-memory lookup tables. Protocol "1" pages are looked up by file names
 * found on disk, while other protocols map full resource URLs to the files listed in the config.
 * preloadWeb makes a new version live at once, whereas checkAndUpdateWebResource only stages one,
 * which refreshWebResourceIfCacheUpdate later swaps in; interceptRequest reads the live tables,
 * and filePaths with responseHeaders are read and written under the filePaths lock.
 */
package com.wellevex.nosdk.web.cache

import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import com.alibaba.fastjson.JSON
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.ZipUtils
import com.wellevex.nosdk.bean.Result2
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.utils.UrlUtils

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 全局Web缓存管理类
 */
object WebResourceCache {

    // 缓存文件映射表 -- 协议1的资源映射
    private val v1ResourceMaps = HashMap<String, HashMap<String, String>>()

    // 协议大于1的资源文件路径映射表
    private val filePaths = HashMap<String, String>()

    // 更新后待生效的资源映射表
    private val resourceMaps = HashMap<String, HashMap<String, String>>()

    // 更新后待生效的资源响应头
    private val headerMaps = HashMap<String, HashMap<String, JSONObject>>()

    // 文件后缀与Content-Type映射表
    private val mimeTypes = HashMap<String, String>()

    // 资源响应头
    private val responseHeaders = HashMap<String, JSONObject?>()

    // 缓存的version映射表
    private val versions = HashMap<String, String?>()

    // 更新后待生效的版本映射表
    private val pendingVersions = HashMap<String, String?>()

    // 记录已经加载过的URL
    private val loadedUrls = HashSet<String>()

    // 每个加载地址使用的协议版本
    private val protocolVersions = HashMap<String, String?>()

    // 预加载中的加载配置URL以及状态
    private val preloading = hashMapOf<String, Boolean>()

    // 正在检查更新的Web资源以及状态
    private val updating = hashMapOf<String, Boolean>()


    /**
     * 是否已经初始化过全局Web缓存策略 -- 包括复制预置资源, 检查已更新的Web缓存, 解压h5资源到文件夹等操作
     */
    private var isInitialized = false

    /**
     * 清空某个JS Web资源
     * @param context Context
     * @param url 需要加载的URL地址
     */
    @JvmStatic
    fun clearWebResource(context: Context, url: String?) {
        LogUtils.d("OmniWebResourceManager, clearWebResource, url = $url")

        if (url == null) return

        context.getDir("OmniWebCache", Context.MODE_PRIVATE).let {
            // 清空缓存的文件夹
            SecurityUtils.MD5(UrlUtils.stripQueryAndFragment(url)).let { md5Url ->
                File(it, "resource${File.separator}$md5Url").deleteRecursively()

                // 清除相关的资源映射表
                loadedUrls.clear()
                // The whole loaded-URL set was emptied just above, not only this page's URLs.
                // These per-page tables share the folder's MD5 key, while filePaths and
                // responseHeaders are keyed by resource URL and are not touched here.
                versions.remove(md5Url)
                v1ResourceMaps.remove(md5Url)
                pendingVersions.remove(md5Url)
                resourceMaps.remove(md5Url)
                headerMaps.remove(md5Url)
            }
        }
    }

    /**
     * 判断name是否为parent下的直接子项
     */
    private fun isChildOf(parent: File, name: String): Boolean {
        // Both sides are resolved canonically, so a name passes only as one plain path segment:
        // "1.2.0" passes, while "a/b", ".." or "." fail because their resolved parent is not the
        // parent folder itself.
        return File(parent, name).canonicalFile.parentFile == parent.canonicalFile
    }

    /**
     * 将资源相对路径拼接到资源目录下，超出资源目录时返回null
     */
    private fun resolveInside(dirPath: String, relativePath: String): String? {
        // Accepts only targets strictly below the base: for dirPath "/c/abc/2/", "js/a.js" yields
        // "/c/abc/2/js/a.js", while "../1/a.js" or an empty path, which resolves to the base
        // itself, yields null.
        val base = File(dirPath).canonicalFile
        val target = File(base, relativePath).canonicalFile
        // The result is the raw concatenation, not the canonical path, so dirPath must end with a
        // separator, as every caller here passes it.
        return if (target.path.startsWith(base.path + File.separator)) dirPath + relativePath else null
    }

    private fun getMimeType(url: String): String? {
        // When the path has no extension this gives an empty string rather than null; any
        // extension the system table cannot map makes the function return null, and
        // interceptRequest then uses its own table.
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
        return if (fileExtension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        } else null
    }

    /**
     * 获取缓存的版本信息
     */
    @JvmStatic
    fun getCachedVersion(webUrl: String): String? {
        // Only the live version is reported; a downloaded update waiting in pendingVersions is not
        // visible here until refreshWebResourceIfCacheUpdate promotes it.
        return versions[SecurityUtils.MD5(UrlUtils.stripQueryAndFragment(webUrl))]
    }

    /**
     * 只有在加载完一个界面后检查资源以及刷新资源
     * 这个方法主要用于在页面加载完成后调用检查Web资源
     */
    @JvmStatic
    fun refreshWebResourceIfCacheUpdate(webUrl: String) {
        // Promotes an update staged by updateWebResource into the live tables for one page. It
        // returns early, leaving everything staged, unless a pending version, a protocol and a
        // staged map all exist, so calling it with nothing staged changes nothing.
        val md5Url = SecurityUtils.MD5(UrlUtils.stripQueryAndFragment(webUrl))
        LogUtils.d("OmniWebResourceManager, refreshWebResourceIfCacheUpdate")

        // 获取最新资源目录和最新的版本号，不存在直接返回，避免使用之前的资源
        val newVersion = pendingVersions[md5Url] ?: return
        val protocol = protocolVersions[md5Url] ?: return
        val newResources = resourceMaps[md5Url] ?: return

        // 使用不同的协议版本对应的措施
        if (protocol == "1") {
            // 使用旧协议的资源文件, 避免拦截请求的线程不安全
            v1ResourceMaps[md5Url] = newResources

            // 清空资源
            pendingVersions.remove(md5Url)
            // The protocol 1 map was replaced whole, so files of the previous version are no
            // longer found; the staged copies are dropped so a second call has nothing to apply.
            resourceMaps.remove(md5Url)

            // versions switches only after the map, so getCachedVersion and later update checks
            // compare against the version actually being served.
            versions[md5Url] = newVersion
            pendingVersions.remove(md5Url)
        } else {
            // 使用新协议的缓存格式, 避免拦截请求的线程不安全
            val newHeaders = headerMaps[md5Url] ?: return
            // Without a staged header map the promotion is skipped and the pending version stays.
            // The URL-keyed tables are shared by all pages, so new entries are merged over
            // existing ones, and URLs present only in the older version keep their old paths.
            synchronized(filePaths) {
                filePaths.putAll(newResources)
                responseHeaders.putAll(newHeaders)
            }

            // 清空缓存
            resourceMaps.remove(md5Url)
            headerMaps.remove(md5Url)

            versions[md5Url] = newVersion
            pendingVersions.remove(md5Url)
        }

        LogUtils.d("OmniWebResourceManager, refreshWebResourceIfCacheUpdate success, [$webUrl], newVersion[$newVersion], protocol[$protocol]")
    }

    /**
     * 复制预置资源, 扫描全部资源并删除旧版本资源
     */
    @JvmStatic
    suspend fun initialize(context: Context) {
        // Runs once per process: the flag is set only after the whole scan and the content-type
        // load have finished on the IO dispatcher.
        if (isInitialized) return

        LogUtils.d("OmniWebResourceManager init")
        val dispatcher = Dispatchers.IO
        withContext(dispatcher) {
            context.getDir("OmniWebCache", Context.MODE_PRIVATE).also {
                // Each child of resource is one page's folder, named by the page URL's MD5,
                // holding version folders and a config.json naming the current one.
                val webCacheDir = File(it, "resource")

                // 获取SDK预置的缓存资源
                copyAssetPreloadResource(context, webCacheDir)

                // 检查各个Web资源
                webCacheDir.listFiles()?.forEach { queryPartFile ->
                    try {
                        // Plain files and empty folders are only logged; each folder is handled in
                        // its own try, so one corrupt package does not stop the scan of the
                        // others.
                        if (queryPartFile.isDirectory && !queryPartFile.listFiles().isNullOrEmpty()) {
                            LogUtils.d("OmniWebResourceManager, handle $queryPartFile")
                            val md5Url = queryPartFile.name

                            // 获取文件夹的config.json来记录version
                            var configFile = File(queryPartFile.path, "config.json")
                            // A folder without config.json gets one naming its first listed entry
                            // as the version; listFiles guarantees no order, so with several
                            // version folders which one is chosen is not fixed.
                            if (!configFile.exists()) {
                                LogUtils.d("OmniWebResourceManager, to compatible the old sdk, create the config.json, to record the web source's version.")

                                var firstFiles = queryPartFile.listFiles()
                                if (firstFiles.isNullOrEmpty()) return@forEach
                                configFile.writeText("{\"version\":\"${firstFiles[0].name}\"}") // 更新config.json
                            }

                            // 获取当前版文件夹的version
                            val webConfig = PreloadConfig("", configFile.readText())
                            // A version that is not a single plain folder name, such as "../x",
                            // makes the whole page folder be skipped, so the cleanup below deletes
                            // nothing and nothing is mapped.
                            if (!isChildOf(queryPartFile, "${webConfig.version}")) return@forEach

                            // 清理旧版本资源
                            (queryPartFile.listFiles { _, fileName ->
                                fileName != webConfig.version && fileName != "config.json"
                            }?.forEach { fileToDelete ->
                                if (fileToDelete.exists()) {
                                    // Everything except the current version folder and config.json
                                    // is removed here, which is how folders left by
                                    // updateWebResource are reclaimed on a later start.
                                    fileToDelete.deleteRecursively()
                                }
                                LogUtils.d("OmniWebResourceManager, remove the old version webResource: $fileToDelete")
                            })

                            // 设置Web缓存的协议版本
                            protocolVersions[md5Url] = webConfig.protocolVersion

                            // 根据协议版本分发缓存资源的映射
                            if (webConfig.protocolVersion == "1") {
                                // Protocol 1 maps are built by walking the version folder with
                                // listFilesRecursive; getMatchedResourcePath later looks entries
                                // up by "index.html" or by the request's last path segment.
                                LogUtils.d("OmniWebResourceManager, Read the old protocol web cache files.")
                                // 获取文件夹的版本
                                var versionDirectory = File(queryPartFile.path, webConfig.version).also { versionDir ->
                                    versions[md5Url] = webConfig.version
                                }

                                // 根据版本初始化资源文件夹
                                var newResourceMap = hashMapOf<String, String>()
                                WebCacheHelper.listFilesRecursive(versionDirectory, newResourceMap)

                                v1ResourceMaps[md5Url] = newResourceMap
                            } else {
                                // Other protocols take entries from the config's resource list
                                // instead of the disk: each key is a resource URL, and each value
                                // names a file relative to the version folder plus optional
                                // response headers.
                                LogUtils.d("OmniWebResourceManager, web cache protocol > v1")

                                // 设置缓存的version
                                versions[md5Url] = webConfig.version

                                // 构造资源版本文件夹路径
                                val dirDestinationPath = queryPartFile.path + File.separator + "${webConfig.version}${File.separator}"

                                // 根据webCacheConfig构造缓存
                                webConfig.resourceFilesJson?.let {
                                    it.keys().forEach { key ->
                                        // 记录资源文件路径
                                        it.optJSONObject(key)?.let {
                                            // Entries whose file is empty or resolves outside the
                                            // version folder are dropped; for version "3" a kept
                                            // path is resource/<md5>/3/ followed by the file name.
                                            var resourcePath = resolveInside(dirDestinationPath, it.optString("file"))
                                            if (resourcePath != null) synchronized(filePaths) {
                                                filePaths[key] = resourcePath

                                                it.optJSONObject("headers")?.let { headers ->
                                                    responseHeaders[key] = headers
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            LogUtils.d("OmniWebResourceManager, $queryPartFile is not dir or empty dir.")
                        }
                    } catch (e: Exception) {
                        // The failing page folder is left unmapped and the scan continues with the
                        // next one.
                        e.printStackTrace()
                    }
                }
            }

            // Fills the extension table that interceptRequest falls back to, still on the IO
            // dispatcher.
            WebCacheHelper.loadContentTypes(context, mimeTypes)
        }

        // 初始化完成
        isInitialized = true
        LogUtils.d("OmniWebResourceManager init end.")
    }


    /**
     * 根据协议1的资源映射获取资源路径
     */
    private fun getMatchedResourcePath(md5Url: String, webUrl: String, interceptUrl: String): String? {
        // 获取云端配置
        val resources = v1ResourceMaps[md5Url]

        // 检查参数+保护拦截，防止线程不同步
        if (resources.isNullOrEmpty()) return null

        return if (UrlUtils.stripQueryAndFragment(webUrl) == UrlUtils.stripQueryAndFragment(interceptUrl)) {
            resources["index.html"]?.run {
                if (isNullOrBlank()) null else this
            }
        } else {
            val uri = Uri.parse(interceptUrl)
            val last = uri.lastPathSegment.let {
                it ?: ""
            }
            LogUtils.e("uri = $uri, last = $last")
            // Missing or blank paths count as no match, so the request goes to the network.
            resources[last]?.run {
                if (isNullOrBlank()) null else this
            }
        }
    }

    /**
     * 进行资源拦截
     *
     * @param md5WebUrl 当前页面URL的MD5
     * @param currentWebUrl 当前页面的URL
     * @param interceptUrl 被拦截资源的Url： 可能是HTML, CSS, JavaScript
     */
    @JvmStatic
    fun interceptRequest(md5WebUrl: String, currentWebUrl: String, interceptUrl: String?): WebResourceResponse? {
        // Null means the WebView loads from the network: blank URL, no mapped file, a mapped file
        // missing on disk, or any error while building the response.
        if (interceptUrl.isNullOrBlank()) return null

        // 从资源文件中获取文件路径
        val resourceFile = getResourceFile(md5WebUrl, currentWebUrl, interceptUrl) ?: return null

        // 文件不存在时返回空
        if (!resourceFile.exists()) {
            // A missing file also takes the URL out of loadedUrls, so isUrlLoaded stops reporting
            // it.
            LogUtils.d("OmniWebResourceManager, resourceFile $resourceFile is not exist.")

            // 保险起见
            loadedUrls.remove(interceptUrl)

            return null
        }

        // 将已经加载的Web Url记录起来
        loadedUrls.add(interceptUrl)
        try {
            // 设置访问文件的响应头
            var mimeType = getMimeType(resourceFile.path)
            // Without a system MIME type, the table from loadContentTypes is read with the dot
            // included, so "app.wasm" looks up ".wasm"; a name with no dot or an unknown extension
            // becomes application/octet-stream.
            if (mimeType == null) {
                var extension = resourceFile.name.run {
                    if (lastIndexOf(".") >= 0) substring(lastIndexOf(".")) else ""
                }

                mimeType = mimeTypes[extension] ?: "application/octet-stream"
            }
            val headersToRespond: MutableMap<String, String> = HashMap()
            headersToRespond["Content-Length"] = resourceFile.length().toString()
            headersToRespond["Content-Type"] = mimeType
            // Expires is thirty days after now as an HTTP date in GMT, formatted with the US
            // locale so day and month names stay English on any device.
            headersToRespond["expires"] = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.format(Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30L)))
            // Config headers are applied after these defaults and replace any of them with exactly
            // the same name; keys in this map are case-sensitive, so "content-type" would be added
            // beside "Content-Type".
            headersToRespond["Access-Control-Allow-Origin"] = "*"

            // 从云端配置中读取响应头
            buildResponseHeaders(interceptUrl)?.forEach { (k, v) ->
                headersToRespond[k] = v
            }

            LogUtils.d("OmniWebResourceManager, interceptRequestUrl=$interceptUrl, mimeType=$mimeType filePath=${resourceFile.path}")
            LogUtils.d("OmniWebResourceManager, response header = $headersToRespond")

            // 这是系统API的版本兼容问题
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The file stream is handed to the WebView inside the response. Only API 21 and
                // later can carry status and headers, so older versions get just MIME type,
                // charset and body.
                WebResourceResponse(
                    mimeType, "utf-8", 200, "ok",
                    headersToRespond, FileInputStream(resourceFile)
                )
            } else {
                WebResourceResponse(
                    mimeType, "utf-8", FileInputStream(resourceFile)
                )
            }
        } catch (e: Exception) {
            // Any failure here, such as the file vanishing between the existence check and
            // opening, is printed and the request falls back to the network.
            e.printStackTrace()
            return null
        }

    }

    /**
     * 拷贝Asset下的预置资源到OmniWebCache的resource文件夹
     * 结构如下:
     * OmniWebCache
     *  L resource
     *      L ${md5WebUrl}
     *          L ${version}
     */
    private fun copyAssetPreloadResource(context: Context, cacheDir: File) {
        // Every failure, including a malformed config, is logged and swallowed, so initialize goes
        // on with whatever is already on disk.
        try {
            // 从Asset预置目录Config读取预置资源的相关配置
            var presetConfigsString: String? = null
            var assetManager = context.applicationContext.assets
            var presetConfigsInputStream: InputStream? = null
            var presetConfigsContent: String? = null
            try {
                // A missing asset throws; the empty catch leaves the content null, which ends in
                // the early return below.
                presetConfigsInputStream = assetManager.open("omniweb/preload/sdk/preload_config.json")
                presetConfigsContent = String(presetConfigsInputStream.readBytes())
            } catch (e: Exception) {
            } finally {
                presetConfigsInputStream?.close()
            }

            presetConfigsString = presetConfigsContent

            // 没有预置资源文件时，则直接放弃处理
            if (presetConfigsString.isNullOrBlank()) {
                LogUtils.d("OmniWebResourceManager, omniweb/preload/sdk/preload_config.json is not exist.")
                return
            }

            // 解析预置配置json
            var presetConfigs: List<AssetsPreloadConfigBean>? = JSON.parseArray(presetConfigsString, AssetsPreloadConfigBean::class.java)

            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            presetConfigs?.forEach {
                // 该预置资源已存在则跳过
                LogUtils.d("OmniWebResourceManager, $it")
                var md5WebUrl = SecurityUtils.MD5(UrlUtils.stripQueryAndFragment(it.webUrl))
                var destinationWebCacheDir = File(cacheDir, md5WebUrl)
                // A page whose folder already exists is skipped even if empty, so bundled packages
                // never overwrite downloaded ones. If copying fails the folder is deleted again,
                // letting the next start retry.
                if (!destinationWebCacheDir.exists()) {
                    LogUtils.d("OmniWebResourceManager, [${it.webUrl}]'s dir is not exists or empty, copy from asset file.")
                    try {
                        destinationWebCacheDir.mkdirs()

                        // 拷贝资源文件并解压
                        var sourcePath = "omniweb/preload/sdk/" + it.source
                        // Package paths in the bundled config are relative to omniweb/preload/sdk
                        // in the assets.
                        WebCacheHelper.copyAssetPreloadSource(context, sourcePath, it, destinationWebCacheDir)

                        // 保存预置的映射
                        PreloadUrlStore.savePreloadUrl(context, md5WebUrl, it.preloadUrl)
                    } catch (e: Exception) {
                        LogUtils.e("OmniWebResourceManager, copyAssetWebPreloadSource fail[${it.webUrl}]", e)
                        destinationWebCacheDir.deleteRecursively()
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("OmniWebResourceManager, copyAssetPreloadResource failed", e)
        }
    }

    /**
     * Looks headers up by the request URL without query and fragment, under the filePaths lock.
     * Each value is read with optString, so non-string JSON values arrive in string form; a URL
     * with no entry gives null.
     */
    private fun buildResponseHeaders(url: String): Map<String, String>? {
        // 从云端配置中读取响应头
        val newUrl = UrlUtils.stripQueryAndFragment(url)
        synchronized(filePaths) {
            if (responseHeaders.containsKey(newUrl)) {
                return HashMap<String, String>().apply {
                    var headerObject = responseHeaders[newUrl]

                    responseHeaders[newUrl]?.let { it.keys() }?.forEach { k ->
                        this[k] = headerObject?.optString(k) ?: ""
                    }
                }
            }
        }
        return null
    }

    /**
     * 清空全部Web资源
     */
    @JvmStatic
    fun clearAllWebResource(context: Context) {
        // Deletes the whole OmniWebCache directory, including unfinished downloads, and empties
        // the tables built from it.
        LogUtils.d("OmniWebResourceManager, clearAllWebResource")

        context.getDir("OmniWebCache", Context.MODE_PRIVATE).also {
            // 清空缓存的文件夹
            it.deleteRecursively()

            // 清除相关的参数
            loadedUrls.clear()
            // filePaths is cleared under its lock because getResourceFile reads it under the same
            // lock.
            synchronized(filePaths) { filePaths.clear() }
            v1ResourceMaps.clear()
            versions.clear()
            pendingVersions.clear()
            resourceMaps.clear()
            headerMaps.clear()
        }

    }

    /**
     * 根据webUrl与interceptUrl获取本地资源文件
     */
    private fun getResourceFile(md5Url: String, webUrl: String, interceptRequestUrl: String): File? {
        // The page's protocol picks the lookup. A page with no recorded protocol takes the
        // URL-keyed branch, which can still match because filePaths is shared by all pages.
        val resourceProtocolV1 = protocolVersions[md5Url] == "1"

        if (resourceProtocolV1) {
            // 根据协议1读取资源
            LogUtils.d("OmniWebResourceManager, getResourceFile, protocol is V1, currentWebUrl = $webUrl, interceptRequestUrl = $interceptRequestUrl")

            // 适用于一个主界面跳转多个不同子路径数据的
            var resourceFilePath = getMatchedResourcePath(md5Url, webUrl, interceptRequestUrl)

            // 异常处理
            if (resourceFilePath.isNullOrBlank()) {
                return null
            } else {
                LogUtils.d("OmniWebResourceManager, getResourceFile[$interceptRequestUrl], match the cache path[$resourceFilePath]")
                return File(resourceFilePath)
            }
        } else {
            // 根据协议大于1的资源读取，使用去掉参数后的URL来匹配资源
            LogUtils.d("OmniWebResourceManager, getResourceFile, protocol is ${protocolVersions[md5Url]}, currentWebUrl = $webUrl, interceptRequestUrl = $interceptRequestUrl")

            // 匹配缓存URL地址
            var newInterceptRequestUrl = UrlUtils.stripQueryAndFragment(interceptRequestUrl)

            // 获取本地资源的地址
            synchronized(filePaths) { filePaths[newInterceptRequestUrl] }?.run {
                // Matching uses the request URL without query and fragment, so "…/a.js?v=2" and
                // "…/a.js" find the same file.
                if (!isNullOrBlank()) {
                    LogUtils.d("OmniWebResourceManager, getResourceFile[$interceptRequestUrl], find the cache path[$this]")
                    return File(this)
                }
            }
        }

        return null
    }


    fun isUrlLoaded(url: String): Boolean {
        // 此url已经加载过直接返回true
        if (loadedUrls.contains(url)) return true

        // 完全匹配不到时，去掉#后的部分再匹配
        if (url.contains("#")) {
            var baseUrl = url.run {
                substring(0, indexOf("#"))
            }
            return isUrlLoaded(baseUrl)
        } else {
            return false
        }
    }

    /**
     * 开始加载预加载资源
     * @param jsonConfigUrl 云端的ConfigUrl
     */
    @JvmStatic
    fun preloadWeb(context: Context, jsonConfigUrl: String?, callback: OnSdkCallback<PreloadConfig>?) {
        // A blank config URL returns at once without calling the callback; otherwise all work runs
        // in a GlobalScope coroutine on the IO dispatcher, and the callback is invoked from that
        // background thread.
        if (jsonConfigUrl.isNullOrBlank()) {
            LogUtils.d("OmniWebResourceManager, preloadWeb failed, jsonConfigUrl is null or blank.")

            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            // 尚未初始化时先进行初始化
            if (!isInitialized) {
                // Preloading relies on the tables and folder cleanup from initialize, so it runs
                // first if no caller has done so.
                initialize(context)
            }

            // A second preload of the same config URL while one is running is dropped without
            // calling its callback; the flag is cleared on both the failure and the completion
            // paths below.
            synchronized(preloading) {
                if (preloading[jsonConfigUrl] == true) {
                    LogUtils.e("OmniWebResourceManager, $jsonConfigUrl is preloading, ignore current preloadWeb action.")
                    return@launch
                }

                preloading[jsonConfigUrl] = true
            }

            BiLogger.logWebviewEvent("pre_load", EventParams.urlParams(jsonConfigUrl))

            // 获取Json配置
            var result = WebCacheHelper.loadPreloadConfig(jsonConfigUrl)
            if (!result.success) {
                // 配置获取失败
                synchronized(preloading) { preloading[jsonConfigUrl] = false }

                callback?.onFailed(result.code, result.message)

                BiLogger.logWebviewEvent("pre_load_fail", EventParams.urlVersionErrorParams(
                    jsonConfigUrl,
                    "",
                    -1,
                    result.message ?: "get web resource config failed"
                ))
                return@launch
            }

            // The config URL is then stored under the page's MD5, the key that
            // checkAndUpdateWebResource passes to PreloadUrlStore.getConfigUrl.
            var config = result.data as PreloadConfig

            // 保存Web的相关资源的Json配置
            PreloadUrlStore.savePreloadUrl(context, config.md5WebUrl, jsonConfigUrl)

            // 下载H5资源
            var downloadResult = downloadAndUnzipWebResource(context, config)

            // 处理下载结果
            synchronized(preloading) { preloading[jsonConfigUrl] = false }
            // The flag is already cleared here, so a new preload of this URL may start before the
            // callback returns.
            if (downloadResult.success) {
                callback?.onSuccess(config)

                BiLogger.logWebviewEvent("pre_load_suc", EventParams.urlVersionParams(config.configUrl, config.version))
            } else {
                callback?.onFailed(downloadResult.code, downloadResult.message)

                BiLogger.logWebviewEvent("pre_load_fail", EventParams.urlVersionErrorParams(
                    config.configUrl,
                    config.version,
                    downloadResult.code,
                    downloadResult.message ?: "preload fail"
                ))
            }

            LogUtils.d("OmniWebResourceManager, $jsonConfigUrl preload success.")
        }
    }

    /**
     * 根据PreloadConfig的信息来执行预下载
     */
    private suspend fun downloadAndUnzipWebResource(context: Context, preloadcConfig: PreloadConfig): Result2<Any?> {
        // 创建本次下载操作的结果
        var result = Result2<Any?>()
        // Unlike updateWebResource, this installs the new version and makes it live at once. An
        // already live version returns success without downloading; failures give -3 for a bad
        // version name or unzip error and -2 for a failed download.
        val md5WebUrl = preloadcConfig.md5WebUrl

        // 当前版本已经装过，则直接放弃下载
        if (versions[md5WebUrl] == preloadcConfig.version) {
            LogUtils.d("OmniWebResourceManager, The web url = ${preloadcConfig.webUrl}, version[${preloadcConfig.version}] had preloaded.")

            result.success = true

            return result
        }
        // 获取存储路径
        val baseFilePath = context.getDir("OmniWebCache", Context.MODE_PRIVATE).path
        // For page key "abc" and version "5" the zip goes to OmniWebCache/download/abc-5.zip and
        // is unpacked into OmniWebCache/resource/abc/5.
        val downloadFilePath = "$baseFilePath${File.separator}download"
        val destinationFileName = "$md5WebUrl-${preloadcConfig.version}.zip"
        val dirDestinationPath = "$baseFilePath${File.separator}resource${File.separator}$md5WebUrl"

        // Both names must be single path segments, so a version containing a separator or ".." is
        // refused before anything is downloaded.
        if (!isChildOf(File(downloadFilePath), destinationFileName) ||
            !isChildOf(File(dirDestinationPath), "${preloadcConfig.version}")) {
            result.code = -3
            result.message = "invalid resource version"

            return result
        }

        // 开始执行下载
        val downloadFileResult = WebCacheHelper.downloadFile(preloadcConfig.resourceUrl, downloadFilePath, destinationFileName)
        if (!downloadFileResult.success) {
            LogUtils.e("OmniWebResourceManager, download the web resource failed")

            result.code = -2
            result.message = "Download failed, code = ${downloadFileResult.code}, msg = ${downloadFileResult.message}"

            return result
        }

        // 开始解压下载好的压缩包
        val destinationFilePath = downloadFilePath + File.separator + destinationFileName
        try {
            // After unzipping, the archive is removed and config.json is rewritten to name this
            // version, so the next initialize keeps this folder and deletes the others.
            ZipUtils.unZipFolder(destinationFilePath, "$dirDestinationPath${File.separator}${preloadcConfig.version}")

            // 移除压缩包
            File(destinationFilePath).delete()

            // 创建新版本的配置文件
            LogUtils.d("OmniWebResourceManager, The webConfig protocolVersion is ${preloadcConfig.protocolVersion}, save config file.")
            preloadcConfig.toJson()?.let { configJson ->
                File(dirDestinationPath, "config.json").writeText(configJson)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("OmniWebResourceManager, web资源文件解压失败: ${preloadcConfig.name}")

            // On unzip failure the partial version folder and the archive are removed, and the
            // tables still describe the previous version.
            result.code = -3
            result.message = "unzip the resource failed"

            // 删除文件夹中内容
            try {
                File("$dirDestinationPath${File.separator}${preloadcConfig.version}").deleteRecursively()
                // 删除压缩文件
                File(destinationFilePath).delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return result
        }


        // 清空旧的资源文件夹
        versions[md5WebUrl]?.let {
            // versions still holds the previous version, which differs from the new one since
            // equal versions returned earlier; its folder is deleted before the tables switch.
            if (it.isNotBlank()) {
                var versionDir = File(dirDestinationPath, it)
                LogUtils.d("OmniWebResourceManager, remove the old version resource: $versionDir")
                versionDir.deleteRecursively()
            }
        }

        // 设置缓存的协议的版本，与版本资源
        protocolVersions[md5WebUrl] = preloadcConfig.protocolVersion
        // Protocol and version switch immediately here, without the pending stage that
        // updateWebResource uses.
        versions[md5WebUrl] = preloadcConfig.version

        // 根据协议版本分发缓存资源的映射
        if (preloadcConfig.protocolVersion == "1") {
            // 获取文件夹的版本
            var versionDirectory = File("$dirDestinationPath${File.separator}${preloadcConfig.version}")

            // 根据版本初始化资源文件夹
            var newResourceMap = hashMapOf<String, String>()
            // The page's protocol 1 map is rebuilt from the new folder and replaces the previous
            // one whole.
            WebCacheHelper.listFilesRecursive(versionDirectory, newResourceMap)

            v1ResourceMaps[md5WebUrl] = newResourceMap
        } else {
            // 根据文件格式划分
            val separator = File.separator

            // 构造解压目标文件夹路径
            val dirPath = "$dirDestinationPath$separator${preloadcConfig.version}$separator"

            // 根据webCacheConfig构造缓存
            preloadcConfig.resourceFilesJson?.let {
                // New entries are merged into the shared URL-keyed tables under their lock,
                // skipping file paths that resolve outside the folder, as initialize does.
                it.keys().forEach { key ->
                    // 记录资源文件路径
                    it.optJSONObject(key)?.let {
                        var resourcePath = resolveInside(dirPath, it.optString("file"))
                        if (resourcePath != null) synchronized(filePaths) {
                            filePaths[key] = resourcePath

                            it.optJSONObject("headers")?.let { headers ->
                                responseHeaders[key] = headers
                            }
                        }
                    }
                }
            }
        }


        result.success = true

        return result
    }

    /**
     * 下载并解压新版本的Web资源，新的映射在refreshWebResourceIfCacheUpdate时生效
     */
    @JvmStatic
    suspend fun updateWebResource(context: Context, preloadConfig: PreloadConfig): Result2<Any?> {
        // Stages a new version without changing what is served: files are unpacked beside the
        // current version folder, and only pendingVersions, resourceMaps and headerMaps receive
        // the new mapping. Errors give -1, except download failures, which pass on the
        // downloader's code and message.
        var result = Result2<Any?>()
        LogUtils.d("OmniWebResourceManager, update web resource, webUrl = ${preloadConfig.webUrl}, resourceUrl = ${preloadConfig.resourceUrl}")

        // 获取存储路径
        val baseFilePath = context.getDir("OmniWebCache", Context.MODE_PRIVATE).path
        val downloadFilePath = "$baseFilePath${File.separator}download"

        // The zip is named from the config's name and version, for example "shop-7.zip"; that name
        // and the version folder must both be single path segments, or nothing is downloaded.
        if (!isChildOf(File(downloadFilePath), "${preloadConfig.name}-${preloadConfig.version}.zip") ||
            !isChildOf(File("$baseFilePath${File.separator}resource${File.separator}${preloadConfig.md5WebUrl}"), "${preloadConfig.version}")) {
            result.code = -1
            result.message = "invalid resource version"

            return result
        }

        // 开始执行下载
        val downloadFileResult = WebCacheHelper.downloadFile(
            preloadConfig.resourceUrl,
            downloadFilePath,
            "${preloadConfig.name}-${preloadConfig.version}.zip"
        )
        if (!downloadFileResult.success) {
            LogUtils.e("OmniWebResourceManager,[${preloadConfig.resourceUrl}] download failed.")

            result.code = downloadFileResult.code
            result.message = downloadFileResult.message

            return result
        }

        val md5WebUrl = preloadConfig.md5WebUrl
        val separator = File.separator
        val webCacheDir = File("$baseFilePath${separator}resource$separator$md5WebUrl")

        // 记录旧版本
        val oldVersion = versions[md5WebUrl]
        // The live version is copied into the config's oldVersion before toJson runs below.
        if (!oldVersion.isNullOrBlank()) {
            LogUtils.d("OmniWebResourceManager, the webResource[${preloadConfig.webUrl}] old version is $oldVersion")
            preloadConfig.oldVersion = oldVersion
        }

        try {
            // 解压并移除压缩包
            val zipFilePath = "$downloadFilePath$separator${preloadConfig.name}-${preloadConfig.version}.zip"
            // The old version folder is not deleted here; once config.json names the new version,
            // initialize's cleanup removes the old folder on a later start.
            ZipUtils.unZipFolder(zipFilePath, "${webCacheDir.path}$separator${preloadConfig.version}")
            File(zipFilePath).delete()

            // 更新配置文件
            preloadConfig.toJson()?.let { configJson ->
                LogUtils.d("OmniWebResourceManager, update the webResource config: $configJson")
                File("${webCacheDir.path}${separator}config.json").writeText(configJson)
            }

            // protocolVersions changes at once, while the tables it chooses between only change on
            // refresh; pendingVersions holds the version that refresh will promote.
            protocolVersions[md5WebUrl] = preloadConfig.protocolVersion
            pendingVersions[md5WebUrl] = preloadConfig.version

            // 根据协议版本记录待生效的资源映射
            if (preloadConfig.protocolVersion == "1") {
                val versionDirectory = File(webCacheDir.path, preloadConfig.version)
                val newResourceMap = HashMap<String, String>()
                WebCacheHelper.listFilesRecursive(versionDirectory, newResourceMap)
                resourceMaps[md5WebUrl] = newResourceMap
            } else {
                // Fresh maps are built instead of writing the live ones, so requests keep
                // resolving to the current version until refresh. A config without a resource list
                // stages nothing here, and refresh then does nothing.
                preloadConfig.resourceFilesJson?.let { resourceFilesJson ->
                    val newResources = HashMap<String, String>()
                    val newHeaders = HashMap<String, JSONObject>()
                    val dirPath = "${webCacheDir.path}$separator${preloadConfig.version}$separator"
                    resourceFilesJson.keys().forEach { key ->
                        resourceFilesJson.optJSONObject(key)?.let { resource ->
                            val resourcePath = resolveInside(dirPath, resource.optString("file"))
                            if (resourcePath != null) {
                                newResources[key] = resourcePath

                                resource.optJSONObject("headers")?.let { headers ->
                                    newHeaders[key] = headers
                                }
                            }
                        }
                    }
                    // Both maps are staged together because refresh needs each of them for
                    // protocols other than 1.
                    resourceMaps[md5WebUrl] = newResources
                    headerMaps[md5WebUrl] = newHeaders
                }
            }

            LogUtils.d("OmniWebResourceManager, update web resource success[${preloadConfig.webUrl}]")
            result.success = true
            return result
        } catch (e: Exception) {
            // Failures after the download return -1 with the exception's message.
            e.printStackTrace()
            result.message = e.message
            result.code = -1
            return result
        }
    }

    /**
     * 异步检查云端更新并下载内容
     * @param context Context
     * @param webUrl 需要加载的URL地址
     */
    fun asyncCheckWebResourceAndUpdate(context: Context, webUrl: String): Future<*> {
        // 将已经更新的资源文件进行替换
        refreshWebResourceIfCacheUpdate(webUrl)

        // Any update staged by an earlier check is applied before the new check starts, so a
        // version downloaded now is served only from the next call for this URL. The returned
        // Future completes when the check finishes.
        return ThreadHelper.submitWorkThread {
            checkAndUpdateWebResource(webUrl, context)
        }
    }

    private fun checkAndUpdateWebResource(url: String, context: Context) {
        // Runs on a worker thread. A second check for the same page while one is running returns
        // immediately, and the flag is cleared on each normal exit below.
        var md5Url = SecurityUtils.MD5(UrlUtils.stripQueryAndFragment(url))

        synchronized(updating) {
            if (updating[md5Url] == true) {
                LogUtils.e("OmniWebResourceManager, $url is doing asyncCheckWebResourceAndUpdate, ignore this action.")
                return
            }
            updating[md5Url] = true
        }

        BiLogger.logWebviewEvent("web_res_update", EventParams.webUrlParams(url))

        // 获取要求加载的URL
        val jsonConfigUrl = PreloadUrlStore.getConfigUrl(context, md5Url)
        // Only pages whose config URL was stored can be checked; others are logged with -1 and
        // skipped.
        if (jsonConfigUrl.isNullOrBlank()) {
            synchronized(updating) { updating[md5Url] = false }
            BiLogger.logWebviewEvent("web_res_update_fail", EventParams.loadErrorParams(url, -1, "not match config url"))

            LogUtils.d("OmniWebResourceManager, ${Thread.currentThread()} The url[$url] don't match the jsonConfigUrl.")

            return // url没有对应的预加载链接，直接放弃
        }


        LogUtils.d("OmniWebResourceManager, ${Thread.currentThread()} runBlocking to update checkWebResource")
        // runBlocking lets this worker thread call the suspending loaders and waits on it until
        // download and unzip finish.
        runBlocking {
            val startTime = System.currentTimeMillis()
            // 获取预加载的配置
            var result = WebCacheHelper.loadPreloadConfig(jsonConfigUrl)
            if (!result.success) {
                BiLogger.logWebviewEvent("web_res_update_fail", EventParams.loadErrorParams(
                    url,
                    -2,
                    result.message ?: "fetch preload config failed."
                ))
                synchronized(updating) { updating[md5Url] = false }

                LogUtils.d("OmniWebResourceManager, ${Thread.currentThread()} The get webJsonConfig failed.[$jsonConfigUrl]")
                return@runBlocking
            }

            // 开始进行资源更新
            var webConfig = result.data as PreloadConfig

            // web的最新版本
            var latestVersion = webConfig.version

            // 查找本地缓存的版本
            var oldVersion = getCachedVersion(url)
            // Compares against the live version from getCachedVersion: a match is logged with 0
            // and stops, otherwise the new version is staged and logged with 1 on success, or with
            // -3 on failure.
            if (oldVersion == latestVersion) {
                BiLogger.logWebviewEvent("web_res_update_success", EventParams.loadTimeParams(
                    url,
                    0,
                    System.currentTimeMillis() - startTime,
                    oldVersion
                ))

                // 版本号相同，直接放弃更新
                synchronized(updating) { updating[md5Url] = false }
                LogUtils.d("OmniWebResourceManager, ${Thread.currentThread()} The web resource not update.")
                return@runBlocking
            }

            LogUtils.d("OmniWebResourceManager, ${Thread.currentThread()} Update the web resource: $url")
            var updateResult = updateWebResource(context, webConfig)
            if (updateResult.success) {
                BiLogger.logWebviewEvent("web_res_update_success", EventParams.loadTimeParams(
                    url,
                    1,
                    System.currentTimeMillis() - startTime,
                    latestVersion
                ))
            } else {
                BiLogger.logWebviewEvent("web_res_update_fail", EventParams.loadErrorParams(
                    url,
                    -3,
                    "update web resource fail, code:${updateResult.code}, msg:${updateResult.message}"
                ))
            }

            synchronized(updating) { updating[md5Url] = false }
        }
        LogUtils.d("OmniWebResourceManager, ${Thread.currentThread()} end update checkWebResource")
    }

}
