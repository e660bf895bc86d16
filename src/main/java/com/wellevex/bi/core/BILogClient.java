package com.wellevex.bi.core;

import android.text.TextUtils;

import com.wellevex.bi.core.manager.BIScheduledManager;
import com.wellevex.bi.core.manager.BIUploadManager;
import com.wellevex.bi.core.manager.impl.BIFileManagerImpl;
import com.wellevex.bi.core.manager.impl.BIScheduledManagerImpl;
import com.wellevex.bi.core.manager.impl.BIUploadManagerImpl;
import com.wellevex.bi.core.utils.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Writes BI logs into files per tag and uploads them. Each scheduled run, for every tag that has an upload URL,
 * closes the file being written, posts each readable file and deletes it once the server took it; a file whose
 * upload failed becomes readable again for the next run.
 */
public class BILogClient {
    private BIFileManagerImpl mFileManager;
    private final BIUploadManager mUploadManager = new BIUploadManagerImpl();
    private final BIScheduledManager mScheduledManager = new BIScheduledManagerImpl();
    private final Set<String> mUploadTags = new CopyOnWriteArraySet<>();

    public void init(String biDirPath, Map<String, String> tagUrlMap, long period, TimeUnit timeUnit) {
        mFileManager = new BIFileManagerImpl(biDirPath);
        if (tagUrlMap != null) {
            mUploadManager.initTagUrlMap(tagUrlMap);
            mUploadTags.addAll(tagUrlMap.keySet());
        }
        mScheduledManager.setScheduledPeriod(period, timeUnit);
        mScheduledManager.setScheduledRunnable(() -> {
            for (String tag : mUploadTags) {
                try {
                    uploadLog(tag);
                } catch (Exception e) {
                    // A failed run must not end the schedule.
                    LogUtils.e("Upload tag " + tag + " failed: " + e);
                }
            }
        });
    }

    public void startScheduled() {
        mScheduledManager.startScheduled();
    }

    public void addTagUrl(String tag, String url) {
        mUploadManager.addTagUrl(tag, url);
        mUploadTags.add(tag);
    }

    /**
     * @param forceUpload upload this tag's logs now, without waiting for the next run
     */
    public void writeLog(String tag, String log, boolean forceUpload) {
        // BILogCreator gives "" for a log it could not build.
        if (TextUtils.isEmpty(log)) {
            return;
        }
        mFileManager.createTagDir(tag);
        mFileManager.writeLog(tag, log);
        if (forceUpload && mUploadTags.contains(tag)) {
            uploadLog(tag);
        }
    }

    private void uploadLog(String tag) {
        mFileManager.changeWritingFileToReadState(tag);
        mFileManager.readUploadLog(tag, (logTag, log, logFilePath) -> {
            String content = mFileManager.getFileContent(logFilePath);
            if (content == null) {
                return;
            }
            mUploadManager.uploadLog(logTag, logFilePath, content, new BIUploadManager.OnUploadCallback() {
                @Override
                public void onSuccess(String tag, String logFilePath) {
                    mFileManager.deleteLogFile(logFilePath);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage, String tag, String logFilePath) {
                    LogUtils.e("Upload " + logFilePath + " failed: " + errorCode + ", " + errorMessage);
                    mFileManager.changeUploadFileToReadState(logFilePath);
                }
            });
        });
    }
}
