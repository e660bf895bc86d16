/*
 * Keeps JSON log records on disk in one folder per tag under a root directory, moving each file
 * through states by renaming: records are appended to a write file ending in .w, which becomes a
 * .log file when it passes 1 MB or is switched on request. readUploadLog then renames .log files
 * to .upload, and they go back to .log when they are restored. At construction, .upload files are
 * turned back into .log and files over 1 MB are split on a worker thread into smaller .log files.
 * Most methods that touch the write or upload state lock on this instance, and the split writes
 * lock on it too.
 */
package com.wellevex.bi.core.manager.impl

import com.alibaba.fastjson.JSON
import com.wellevex.bi.core.manager.BIFileManager
import com.wellevex.bi.core.utils.LogUtils
import com.wellevex.common.utils.FileUtils
import com.wellevex.common.utils.ThreadHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.ceil

/**
 * File Manager Implement.
 */
class BIFileManagerImpl(private val mBIDirPath: String?) : BIFileManager {

    companion object {
        /**
         * Target size of one split chunk, 921600 bytes; a chunk is written once it would pass this
         * size.
         */
        private const val SPLIT_LOG_FILE_SIZE: Int = 900 * 1024
        /**
         * 1048576 bytes; a write file is rotated past this size, and any file larger than this is
         * split at startup.
         */
        private const val MAX_LOG_FILE_SIZE: Int = 1 * 1024 * 1024
        /**
         * The write file is named bi_write_log.w. The suffixes mark the states: .log is readable,
         * .upload is being uploaded, and .temp is waiting to be split.
         */
        private const val PREFIX_WRITE_LOG_FILE_NAME: String = "bi_write_log"
        private const val SUFFIX_WRITE_LOG_FILE_NAME: String = ".w"
        private const val SUFFIX_READ_LOG_FILE_NAME: String = ".log"
        private const val SUFFIX_UPLOAD_LOG_FILE_NAME: String = ".upload"
        private const val SUFFIX_TEMP_FILE_NAME: String = ".temp"
    }

    /**
     * init
     */
    init {
        // Runs at construction, so restoring and splitting happen before any write or read call on
        // this instance.
        this.init(mBIDirPath)
    }

    /**
     * Init
     */
    private fun init(biDirPath: String?) {
        if (biDirPath.isNullOrBlank()) {
            return
        }
        // 根目录不存在
        val biFileDir = File(biDirPath)
        if (!biFileDir.exists()) {
            LogUtils.d("BIParentDir not exist.")
            return
        }

        // 存在子tag文件夹
        val tagDirs = biFileDir.listFiles()
        // The restore runs before the split, so a restored .log file over 1 MB is split as well.
        if (tagDirs.isNullOrEmpty()) {
            LogUtils.d("The tagDirs is empty.")
            return
        }

        // 恢复上传失败的日志文件状态
        restoreUploadFailFile(tagDirs)
        // 处理大日志文件，大日志文件分割成小的日志文件
        handleBigLogFile(tagDirs)
    }

    /**
     * Restore the upload failed log write state.
     */
    private fun restoreUploadFailFile(tagDirs: Array<File>) {
        // .upload files left by an upload that did not finish become readable again, e.g.
        // 123.upload becomes 123.log, so the next readUploadLog picks them up.
        tagDirs.forEach { tagDir ->
            if (tagDir.isDirectory) {
                LogUtils.d("The tag dir: ${tagDir.path}")
                val uploadFailFiles = tagDir.listFiles { _, name ->
                    name.endsWith(SUFFIX_UPLOAD_LOG_FILE_NAME)
                }
                if (!uploadFailFiles.isNullOrEmpty()) {
                    LogUtils.d("The tag '${tagDir.name}' exist upload failed file. Count is ${uploadFailFiles.size}")
                    uploadFailFiles.forEach { file ->
                        val targetFilePath = file.path.removeSuffix(SUFFIX_UPLOAD_LOG_FILE_NAME) + SUFFIX_READ_LOG_FILE_NAME
                        val targetFile = File(targetFilePath)
                        // The rename result is only logged; if it fails, the file stays in .upload
                        // state.
                        val renameResult = file.renameTo(targetFile)
                        LogUtils.d("success[$renameResult], Restore upload failed file: $file => $targetFile")
                    }
                }
            }
        }
    }

    /**
     * 处理大日志文件
     */
    private fun handleBigLogFile(tagDirs: Array<File>) {
        // Every file in a tag folder is checked, whatever its suffix, so an oversized .w file is
        // split too.
        tagDirs.forEach { tagDir ->
            if (tagDir.isDirectory) {
                // 判空
                val logFiles = tagDir.listFiles()
                if (logFiles.isNullOrEmpty()) {
                    return@forEach
                }

                val tag = tagDir.name
                // 判断文件大小是否超过1M
                logFiles.forEach { logFile ->
                    val fileSize = logFile.length()
                    if (fileSize > MAX_LOG_FILE_SIZE) {
                        // The name is the tag folder, the current millis, an underscore, the old
                        // name and .temp, e.g. 555_bi_write_log.w.temp. Renaming takes the file
                        // out of the .w and .log names that the other methods look for.
                        val tempFile = File("${tagDir.path}${File.separator}${System.currentTimeMillis()}_${logFile.name}$SUFFIX_TEMP_FILE_NAME")
                        LogUtils.d("LogFile: $logFile, size = ${logFile.length()}, size exceeds $MAX_LOG_FILE_SIZE, split the file. Rename => $tempFile")
                        logFile.renameTo(tempFile)
                        // Work线程中进行分割
                        ThreadHelper.postWorkThread {
                            val startTime = System.currentTimeMillis()
                            splitBigLogFile(tag, tempFile)
                            LogUtils.d("Split big log file, use time = ${System.currentTimeMillis() - startTime}")
                            // Deleted only after the split returns, so its content is removed once
                            // it has been copied into split files.
                            tempFile.delete()
                        }
                    }
                }
            }
        }
    }

    /**
     * 按照 900k 的大小分割大的日志文件，保存为 {TAG}/split{TIME}_{N}.log 的日志文件
     * @param tag BI Tag
     * @param logFile Log file
     */
    private fun splitBigLogFile(tag: String, logFile: File) {
        // 新建一个输入流
        val logFileIS = FileInputStream(logFile)
        LogUtils.d("FileLength = ${logFileIS.available()}")
        // 新建一个字节数组的大小为 1M
        val readFileByteBuffer = ByteArray(1 * 1024 * 1024)
        // 新建一个字符串Builder
        val strBuilder = StringBuilder()
        val pendingBytes = ByteArrayOutputStream()
        var readLength: Int
        var handleLogFileSize = 0
        var leftIndex = 0
        var lastFindIndex = 0  // 记录最后一次找到完整日志 } 的位置

        // The number of 1 MB reads the file needs, e.g. 2.5 MB gives ceil(2.5) = 3. The final
        // flush happens on the read whose count equals this.
        var count = ceil(logFileIS.available() / (1024 * 1024 * 1.0)).toInt()   //需要读取的次数
        LogUtils.e("需要读取的次数：$count")

        var size = 0
        // braceNum, inString and escaped carry over between reads, so an object cut across two
        // buffers is still tracked as one.
        var braceNum = 0
        var splitIndex = 0
        var inString = false
        var escaped = false
        while (logFileIS.read(readFileByteBuffer).also { readLength = it } != -1) {
            size++
            LogUtils.d("length = ${readLength} 读取的字符串：${String(readFileByteBuffer, 0, readLength)}")
            // 检查 readFileByteBuffer 中是否有 { } 的出现。先查找 {，再查找 }。
            if (leftIndex > 2) {
                // leftIndex is kept across reads only when it is 1 or 2, which skips the first
                // bytes of the next buffer.
                leftIndex = 0
            }
            run frfbd@{
                var i = 0
                while (i < readLength) {
                    // Braces inside JSON string values are not counted.
                    val b = readFileByteBuffer[i].toInt()
                    // A backslash inside a string marks the next byte as escaped, so in "a\"}" the
                    // escaped quote does not end the string and the brace stays inside it.
                    if (escaped) {
                        escaped = false
                    } else if (inString && b == 0x5c) { // \
                        escaped = true
                    } else if (b == 0x22) { // "
                        inString = !inString
                    }
                    // 记录大括号的数量
                    if (!inString && readFileByteBuffer[i].toInt() == 0x7b) { // {
                        braceNum++
                    }
                    if (!inString && readFileByteBuffer[i].toInt() == 0x7d) { // }
                        braceNum--
                        // 最外层就是0，表示一个日志 json 完整了
                        if (braceNum == 0) {
                            // Only at the end of a top-level object: the builder plus this
                            // buffer's bytes from leftIndex to i. E.g. 800000 held, leftIndex 0
                            // and i = 150000 gives 950000 > 921600, so a chunk is written.
                            if (strBuilder.length + i - leftIndex > SPLIT_LOG_FILE_SIZE) {
                                LogUtils.d("strBuilder.length + i > splitLogFileSize, find } index = $i, write log file")
                                LogUtils.d("Append the byteArray($leftIndex,$i) to the strBuilder")
                                // When the } is the last byte, the comma after it falls into the
                                // next read, so the comma is appended here and leftIndex = 1 skips
                                // that byte next time.
                                if ((i == readLength - 1)) {
                                    appendUtf8(strBuilder, pendingBytes, readFileByteBuffer, leftIndex, i - leftIndex + 1)
                                    strBuilder.append(",")
                                    leftIndex = 1
                                } else {
                                    // Copies through the byte after the }, which in the writeLog
                                    // format is the comma. The next chunk then starts at i + 2.
                                    appendUtf8(strBuilder, pendingBytes, readFileByteBuffer, leftIndex, i - leftIndex + 2)
                                    leftIndex = i + 2
                                }
                                // 写日志文件 {TAG}/split{TIME}_{N}.log 文件
                                val splitLogFile = File(getLogPath(tag, "split${System.currentTimeMillis()}_${splitIndex++}.log"))
                                // Locks the same monitor as the @Synchronized methods, so writing
                                // a chunk does not overlap with writeLog or readUploadLog.
                                synchronized(this) { splitLogFile.writeText(strBuilder.toString() + "\n") }
                                LogUtils.e("Write the log to the logFile: $splitLogFile")
                                // 累加处理文件长度，Clear Builder
                                handleLogFileSize += strBuilder.length
                                strBuilder.clear()
                            }
                            // Marks the end of the last complete object in this buffer, whether or
                            // not a chunk was written.
                            lastFindIndex = i
                        }
                    }

                    i++
                }
            }

            LogUtils.e("LeftIndex = $leftIndex, LastFindIndex = $lastFindIndex")
            // 若 leftIndex 等于 0 表示该 Buffer 还需要整个添加到 StrBuilder 中
            if (leftIndex == 0) {
                LogUtils.e("The left index is 0, save the whole byteArray to strBuilder")
                appendUtf8(strBuilder, pendingBytes, readFileByteBuffer, 0, readLength)
                // 若最后找到的 } 位于 Buffer 末尾或者 leftIndex 等于读取长度，表示不需要添加。
            } else if (lastFindIndex != readLength - 1 && leftIndex != readLength) {
                LogUtils.e("readLength = $readLength, length = ${readLength - leftIndex}")
                appendUtf8(strBuilder, pendingBytes, readFileByteBuffer, leftIndex, readLength - leftIndex)
                LogUtils.e("Temp: $strBuilder")
            }

            // On the last counted read, whatever is left in the builder becomes the final split
            // file.
            if (size == count && strBuilder.isNotEmpty()) {
                LogUtils.e("This is the last read byte buffer, save the log!")
                // 写日志文件 {TAG}/split{TIME}_{N}.log 文件
                val splitLogFile = File(getLogPath(tag, "split${System.currentTimeMillis()}_${splitIndex++}$SUFFIX_READ_LOG_FILE_NAME"))
                synchronized(this) { splitLogFile.writeText(strBuilder.toString() + "\n") }
                LogUtils.e("Write the log to the logFile: $splitLogFile")
                // 累加处理文件长度
                handleLogFileSize += strBuilder.length
                strBuilder.clear()
            }

        }
        LogUtils.e("HandleLogFileSize = $handleLogFileSize, sourceFileSize = ${logFile.length()}")
        logFileIS.close()
    }

    /**
     * 构造Tag的文件目录
     */
    private fun getLogPath(tag: String, fileName: String): String {
        // Gives root/tag/fileName. An empty fileName gives the tag folder itself.
        return "${mBIDirPath}${File.separator}$tag${File.separator}$fileName"
    }

    /**
     * Appends bytes to [builder] as UTF-8, keeping an incomplete trailing character in [pending]
     * until the rest of its bytes arrive.
     */
    private fun appendUtf8(builder: StringBuilder, pending: ByteArrayOutputStream, bytes: ByteArray, offset: Int, length: Int) {
        // Bytes held over from the previous call come first, so a character split across reads is
        // joined again.
        pending.write(bytes, offset, length)
        val all = pending.toByteArray()
        var lead = all.size - 1
        // Steps back over at most three UTF-8 continuation bytes (10xxxxxx) to find the lead byte
        // of the last character.
        while (lead > 0 && lead > all.size - 4 && (all[lead].toInt() and 0xC0) == 0x80) lead--
        val b = if (lead >= 0) all[lead].toInt() and 0xFF else 0
        val need = when { b >= 0xF0 -> 4; b >= 0xE0 -> 3; b >= 0xC0 -> 2; else -> 1 }
        // If the lead byte needs more bytes than are present, those bytes are held back. E.g. a
        // lead E4 (needs 3) at index n-2: n-2+3 > n, so keep = n-2 and two bytes wait for the next
        // call. Empty input gives lead -1 and appends nothing.
        val keep = if (lead >= 0 && lead + need > all.size) lead else all.size
        builder.append(String(all, 0, keep, Charsets.UTF_8))
        pending.reset()
        pending.write(all, keep, all.size - keep)
    }

    /**
     * Create [tag] path
     */
    override fun createTagDir(tag: String) {
        // getLogPath with an empty name gives the folder path. mkdirs also creates the root if
        // needed.
        val dirFile = File(getLogPath(tag, ""))
        if (!dirFile.exists()) dirFile.mkdirs()
    }

    /**
     * 写日志，追加写入到 [.w] 后缀的日志中
     * @param tag 日志 Tag
     * @param jsonLog JSON格式的日志字符串
     */
    @Synchronized
    override fun writeLog(tag: String, jsonLog: String) {
        // Every tag appends to the same fixed file name inside its own folder.
        val writeLogFile = File(getLogPath(tag, getWriteLogFileName()))
        var writeLog = jsonLog
        // 若原先写入文件大小拼上的数据超过1M，先重命名原文件，再写入。
        writeLog += ",\n"
        // The file length in bytes is compared with the record's String length. E.g. 1048000 +
        // 1000 > 1048576, so the old file becomes <millis>.log and appendText starts a new .w
        // file.
        if ((writeLogFile.length() + writeLog.length) > MAX_LOG_FILE_SIZE) {
            val renameFile = File(getLogPath(tag, "${System.currentTimeMillis()}.log"))
            LogUtils.d("rename [$writeLogFile] => [$renameFile]")
            writeLogFile.renameTo(renameFile)
        }
        writeLogFile.appendText(writeLog)
    }

    /**
     * 读取日志文件的日志，将可读状态的日志文件标记成上传状态
     * @param callback 读取后的回调
     */
    @Synchronized
    override fun readUploadLog(tag: String, callback: BIFileManager.OnReadLogCallback?) {
        // Only readable .log files are taken; the open .w file and files already in .upload are
        // left alone.
        val logFiles = File(getLogPath(tag, "")).listFiles { _, name -> name.endsWith(SUFFIX_READ_LOG_FILE_NAME) }

        if (logFiles.isNullOrEmpty()) {
            return
        }

        // All files are renamed first, then the callback gets each .upload path, with null as its
        // second argument.
        val uploadLogFilePaths = ArrayList<String>()
        logFiles.forEach { logFile ->
            val uploadLogFile = File(logFile.path.removeSuffix(SUFFIX_READ_LOG_FILE_NAME) + SUFFIX_UPLOAD_LOG_FILE_NAME)
            LogUtils.d("tag=$tag, Rename[$logFile]=>[$uploadLogFile]")
            logFile.renameTo(uploadLogFile)
            uploadLogFilePaths.add(uploadLogFile.path)
        }

        uploadLogFilePaths.forEach {
            callback?.onReadLogResult(tag, null, it)
        }
    }

    /**
     * Get log content.
     */
    fun getFileContent(filePath: String): String? {
        val uploadLogFile = File(filePath)
        LogUtils.d("uploadLog: $uploadLogFile")
        var logBuilder: StringBuilder
        // Removes the trailing ",\n" and wraps the text in brackets, e.g. {"a":1},\n{"b":2},\n
        // becomes [{"a":1},\n{"b":2}].
        logBuilder = StringBuilder("[")
        val fileContent = uploadLogFile.readText()
        logBuilder.append(fileContent.substring(0, fileContent.length - 2)).append("]")
        // 校验日志文件内容，解析失败返回 null
        val handleLog: String? = try {
            // Parsing checks the whole array; the re-serialized text is what is returned.
            JSON.parseArray(logBuilder.toString()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // 处理数据异常
        if (handleLog == null) {
            LogUtils.d("The upload log is illegal. Handle the error log file => [$uploadLogFile]")
            // A file that fails to parse is cleaned and put back to .log, and the caller gets
            // null.
            handleUploadErrorLogFile(uploadLogFile.path)
            return null
        }

        LogUtils.d("UploadLog: $handleLog")
        return handleLog
    }

    /**
     * 删除日志文件
     */
    override fun deleteLogFile(logFilePath: String) {
        FileUtils.deleteFile(logFilePath)
    }

    /**
     * 切换正在写状态的日志文件为可读状态
     */
    @Synchronized
    override fun changeWritingFileToReadState(tag: String): Boolean {
        val writeLogFile = File(getLogPath(tag, getWriteLogFileName()))
        if (!writeLogFile.exists()) {
            return false
        }
        val saveLogFile = File(getLogPath(tag, "${System.currentTimeMillis()}$SUFFIX_READ_LOG_FILE_NAME"))
        // Returns false when there is no write file or the rename fails. On success the next
        // writeLog starts a new .w file.
        return writeLogFile.renameTo(saveLogFile)
    }

    /**
     * 修改上传的日志文件状态，变成可读状态
     */
    override fun changeUploadFileToReadState(logFilePath: String) {
        // E.g. 123.upload becomes 123.log. A path without .upload just gets .log added. The rename
        // result is ignored.
        val saveLogFilePath = logFilePath.removeSuffix(SUFFIX_UPLOAD_LOG_FILE_NAME) + SUFFIX_READ_LOG_FILE_NAME
        File(logFilePath).renameTo(File(saveLogFilePath))
    }

    /**
     * 处理上传日志时内容异常的日志文件
     */
    override fun handleUploadErrorLogFile(logFilePath: String) {
        LogUtils.d("handleErrorLogFile: $logFilePath")
        val errorLogFile = File(logFilePath)
        LogUtils.d("ErrorLog: ${errorLogFile.readText()}")

        // 若日志文件中有异常的日志，则需要将其移除
        val errorLogLines = errorLogFile.readLines()
        val batchParserStringBuilder = StringBuilder()
        errorLogLines.forEach { line ->
            // 移除结尾多余的，
            val newLine = try {
                // Drops the trailing comma before parsing. An empty line throws inside substring;
                // this is caught and the line is skipped like any record that does not parse.
                JSON.parseObject(line.substring(0, line.length - 1))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // 解析失败的日志，不记录
            if (newLine == null) return@forEach
            // Each surviving record is written back in the same "json,\n" line format that
            // writeLog uses.
            batchParserStringBuilder.append(newLine.toString()).append(",").append("\n")
        }

        LogUtils.d("After handle log: $batchParserStringBuilder")
        // 移除文件的全部数据
        if (batchParserStringBuilder.isBlank()) {
            LogUtils.d("The log file no container legal log, remove file.")
            this.deleteLogFile(logFilePath)
            // 修改状态为可读状态
        } else {
            LogUtils.d("Refresh the log file: $logFilePath")
            File(logFilePath).writeText(batchParserStringBuilder.toString())
            changeUploadFileToReadState(logFilePath)
        }
    }

    /**
     * Get write log name
     */
    private fun getWriteLogFileName(): String {
        // bi_write_log.w, the same name in every tag folder.
        return "${PREFIX_WRITE_LOG_FILE_NAME}$SUFFIX_WRITE_LOG_FILE_NAME"
    }
}
