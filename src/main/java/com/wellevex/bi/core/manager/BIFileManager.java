package com.wellevex.bi.core.manager;

/**
 * The log files of each tag, see BIFileManagerImpl for their states.
 */
public interface BIFileManager {
    void createTagDir(String tag);

    void writeLog(String tag, String jsonLog);

    void readUploadLog(String tag, OnReadLogCallback callback);

    void deleteLogFile(String logFilePath);

    boolean changeWritingFileToReadState(String tag);

    void changeUploadFileToReadState(String logFilePath);

    void handleUploadErrorLogFile(String logFilePath);

    interface OnReadLogCallback {
        /** logFilePath is a file now in the upload state; log is not filled (null). */
        void onReadLogResult(String tag, String log, String logFilePath);
    }
}
