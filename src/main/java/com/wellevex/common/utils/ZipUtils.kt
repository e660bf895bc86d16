/*
 * Extracts zip archives into a directory. unzip runs the path overload inside a posted work task
 * and reports a computed folder through Callback. The path overload opens a FileInputStream and
 * delegates to the stream overload, which walks the entries, creates folders and copies file
 * contents.
 */
package com.wellevex.common.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

class ZipUtils {

    companion object {

        /**
         * 异步进行解压缩 返回解压缩的根目录， 即zip包的文件名
         */
        @JvmStatic
        fun unzip(zipFilePath: String, outFileDirPath: String, callback: Callback) {
            // The Callback methods are called from inside the posted task, not on the caller's
            // thread.
            ThreadHelper.postWorkThread {
                try {
                    unZipFolder(zipFilePath, outFileDirPath)
                    // The returned path is outFileDirPath joined with the zip file name minus its
                    // extension, e.g. "/a/pkg.zip" into "/b" gives "/b/pkg". A name without a dot makes
                    // substring throw, which is reported through onFailed.
                    val zipName = File(zipFilePath).name
                    val length = zipName.lastIndexOf(".")
                    val unzipDirPath = File(outFileDirPath, zipName.substring(0, length)).path
                    callback.onSuccess(unzipDirPath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFailed(-1, e.message)
                }
            }
        }

        //解压zip到指定的路径
        @Throws(Exception::class)
        @JvmStatic
        fun unZipFolder(inputStream: InputStream, outPathString: String) {
            LogUtils.e("outPath = > $outPathString")
            val outDir = File(outPathString)
            if (!outDir.exists()) {
                outDir.mkdirs()
            }
            val zipIs = ZipInputStream(inputStream)
            // Closing the ZipInputStream through use also closes the stream that was passed in.
            zipIs.use {
                while (true) {
                    val zipEntry = it.nextEntry ?: break
                    val szName = zipEntry.name
                    LogUtils.e("szName = $szName")
                    // Directory entry names end with a slash, which is dropped before the folder
                    // is created.
                    if (zipEntry.isDirectory) {
                        //获取部件的文件夹名
                        val folderName = szName.substring(0, szName.length - 1)
                        val folder = File(outPathString, folderName)
                        folder.mkdirs()
                    } else {
                        val file = File(outPathString, szName)
                        // The canonical path must lie under the output directory plus a separator,
                        // so an entry such as "../x.txt" throws SecurityException. Files written
                        // before that entry stay on disk.
                        if (!file.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) {
                            LogUtils.e("unzip path = ${file.canonicalPath}")
                            throw SecurityException("The zip name is illegal.[$szName]")
                        }
                        if (file.parentFile?.exists() != true) {
                            LogUtils.d("${file.parentFile} is not exists, mkdirs.")
                            file.parentFile?.mkdirs()
                        }
                        // createNewFile leaves an existing file in place, and FileOutputStream
                        // then truncates it, so a previously extracted file is overwritten.
                        file.createNewFile()
                        val fileOutputStream = FileOutputStream(file)
                        fileOutputStream.use { fos ->
                            val buffer = ByteArray(1024)
                            // In the loop below, it.read reads from the ZipInputStream and returns
                            // -1 at the end of the current entry, while the it inside also is the
                            // byte count. Chunks are at most 1024 bytes.
                            var len: Int

                            //读取zip文件部件内容
                            while (it.read(buffer).also { len = it } != -1) {
                                fos.write(buffer, 0, len)
                                fos.flush()
                            }
                        }
                    }
                }
            }
        }

        //解压zip到指定的路径
        @Throws(Exception::class)
        @JvmStatic
        fun unZipFolder(zipFileString: String?, outPathString: String) {
            LogUtils.e("zipFilePath = $zipFileString, outPath = > $outPathString")
            // A null path makes the FileInputStream constructor throw. finally closes the stream
            // whether or not extraction succeeds, and any exception reaches the caller unchanged.
            val zipFile = FileInputStream(zipFileString)
            try {
                unZipFolder(zipFile, outPathString)
            } catch (e: Exception) {
                throw e
            } finally {
                zipFile.close()
            }
        }
    }

    /**
     * unzip reports every failure with code -1 and the exception message, which can be null.
     */
    interface Callback {
        fun onSuccess(unzipDirPath: String)
        fun onFailed(code: Int, msg: String?)
    }
}
