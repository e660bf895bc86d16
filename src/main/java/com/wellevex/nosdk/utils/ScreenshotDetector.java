/*
 * Detects screenshots by watching the internal and external image tables of MediaStore. On each
 * change it reads the newest image row and reports that row's path to the listener if it looks
 * like a screenshot. An image qualifies when it was added after the detector was created and at
 * most 10 seconds ago, fits the screen in some orientation, and its path contains a keyword. The
 * constructor registers the observers; pauseObserving and startObserving unregister and register
 * them again, and stopObserving also clears the timing, the history and the listener.
 */
package com.wellevex.nosdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.wellevex.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于监控截屏事件的类
 */
public class ScreenshotDetector {

    /**
     * These are matched against the lower-cased file path, and any substring hit counts.
     */
    private static final String[] screenshotKeywords = new String[]{
            "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture",
            "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap",
            "screen-cap", "screen cap", "snap", "截屏", "屏幕截图"
    };

    /**
     * Column order is not relied on, because indexes are looked up by name after the query.
     */
    private static final String[] mediaColumns = new String[]{
            MediaStore.Images.Media.DATA,           // 文件路径
            MediaStore.Images.Media.DATE_ADDED,     // 添加时间
            MediaStore.Images.Media.WIDTH,          // 宽
            MediaStore.Images.Media.HEIGHT          // 高
    };

    // 已处理的截图路径，防止同一张图重复回调
    private static final List<String> sentPaths = new ArrayList<>();

    private MediaObserver internalObserver;
    private MediaObserver externalObserver;
    /**
     * Creation time in seconds, the same unit as DATE_ADDED, so older images are ignored.
     * stopObserving sets it to 0 and startObserving does not reset it, so after a restart this
     * check passes for any image.
     */
    private long startTime;

    private Activity activity;
    /**
     * The observers are dispatched on this main-looper handler, and the listener is called on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * lastPath is read when the runnable runs, not when it is posted, so a newer qualifying path
     * stored in between is the one reported.
     */
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                String path = lastPath;
                if (path != null && path.length() > 0) {
                    listener.onScreenshot(path);
                }
            }
        }
    };
    private String lastPath;

    /**
     * 屏幕真实的分辨率
     */
    private static Point screenRealSize;

    /**
     * Observation starts here at construction. The screen size is measured only by the first
     * detector in the process, because the field is static.
     */
    public ScreenshotDetector(Activity activity) {
        this.activity = activity;
        startTime = System.currentTimeMillis() / 1000;
        // 获取屏幕的真实分辨率
        if (screenRealSize == null) {
            screenRealSize = getScreenRealSize();
            if (screenRealSize != null) {
                LogUtils.d("Screen Real Size: " + screenRealSize.x + " * " + screenRealSize.y);
            } else {
                LogUtils.e("Get screen real size failed.");
            }
        }

        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);

        ContentResolver contentResolver = activity.getContentResolver();
        if (contentResolver != null) {
            Uri internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            // From Android Q on, changes reported on child URIs of each table also trigger the
            // observers.
            boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            contentResolver.registerContentObserver(internalUri, notifyForDescendants, internalObserver);

            Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            contentResolver.registerContentObserver(externalUri, notifyForDescendants, externalObserver);
        }
    }

    /**
     * 停止监控截屏
     */
    public void stopObserving() {
        // Any exception is caught, so the state reset below always runs.
        try {
            activity.getContentResolver().unregisterContentObserver(internalObserver);
            activity.getContentResolver().unregisterContentObserver(externalObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        internalObserver = null;
        externalObserver = null;
        startTime = 0;
        // sentPaths is static, so this clears the shared history of every detector.
        sentPaths.clear();
        listener = null;
    }

    /**
     * 暂停监控截屏
     */
    public void pauseObserving() {
        // The observers, listener, startTime and history are kept, so startObserving resumes with
        // the same state.
        try {
            activity.getContentResolver().unregisterContentObserver(internalObserver);
            activity.getContentResolver().unregisterContentObserver(externalObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新开始监控截屏
     */
    public void startObserving(Activity activity) {
        // This re-registers the existing observers, recreating them if stopObserving cleared them.
        if (internalObserver == null) {
            internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        }
        if (externalObserver == null) {
            externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        }
        // The activity passed here is used only for registering. Queries and unregistering still
        // go through the activity given to the constructor.
        ContentResolver contentResolver = activity.getContentResolver();
        if (contentResolver != null) {
            Uri internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            contentResolver.registerContentObserver(internalUri, notifyForDescendants, internalObserver);

            Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            contentResolver.registerContentObserver(externalUri, notifyForDescendants, externalObserver);
        }
    }

    /**
     * 资源文件变动的实时监听对象
     */
    private class MediaObserver extends ContentObserver {

        private Uri uri;

        MediaObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // While no listener is set, changes are ignored and no query is made.
            if (listener != null) {
                queryLatestImage(uri);
            }
        }
    }

    /**
     * 查询最新的图片
     */
    private void queryLatestImage(Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            // From Q on, sorting and the one-row limit go through query-argument keys. Older
            // versions append LIMIT to the sort order string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle queryArgs = new Bundle();
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{
                        MediaStore.Images.Media.DATE_ADDED
                });
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = contentResolver.query(uri, mediaColumns, queryArgs, null);
            } else {
                cursor = contentResolver.query(uri, mediaColumns, null, null, "date_added desc limit 1");
            }

            if (cursor == null) {
                LogUtils.e("cursor null!");
                return;
            }
            if (!cursor.moveToFirst()) {
                LogUtils.e("cursor no data!");
                return;
            }

            int columnDataId = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int date_added = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int columnWidth = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int columnHeight = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            // DATA holds the file path and DATE_ADDED holds seconds since the epoch.
            String data = cursor.getString(columnDataId);
            long dateAdded = cursor.getLong(date_added);
            int width = cursor.getInt(columnWidth);
            int height = cursor.getInt(columnHeight);

            // lastPath is updated for every qualifying image, even a repeated one, but a
            // notification is posted only for a new path.
            if (isScreenshot(data, dateAdded, width, height)) {
                lastPath = data;
                if (listener != null && !isDuplicate(data)) {
                    handler.post(notifyRunnable);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing column, is logged and this change is dropped.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 根据路径、时间和分辨率，判断是否是截屏
     */
    private boolean isScreenshot(String data, long dateAdded, int width, int height) {
        if (dateAdded < startTime) {
            return false;
        }

        // 时间小于等于10秒
        long delta = System.currentTimeMillis() / 1000 - dateAdded;
        // Example: an image with dateAdded 100 passes when the current time is 110 (delta 10) and
        // is rejected at 111.
        if (delta > 10) {
            return false;
        }

        // 图片的大小一定不会超过当前屏幕分辨率
        if (screenRealSize != null && ((width > screenRealSize.x || height > screenRealSize.y) && (height > screenRealSize.x || width > screenRealSize.y))) {
            // This is reached only when the image is larger than the screen in both orientations.
            // On a 1080x2400 screen, 2400x1080 passes as landscape and 1440x3200 is rejected. The
            // size check is skipped when the screen size is null.
            return false;
        }

        // A null path, or one shorter than two characters, never qualifies.
        if (data != null && data.length() >= 2) {
            String lowerCasePath = data.toLowerCase();
            for (String keyword : screenshotKeywords) {
                if (lowerCasePath.contains(keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 实现一个简单的去重：判断该路径是否已处理过
     *
     * @return true为已处理过
     */
    private boolean isDuplicate(String imgPath) {
        // Linear search over at most 20 entries.
        if (sentPaths.contains(imgPath)) {
            LogUtils.d("ScreenShot: imgPath has done; imagePath = " + imgPath);
            return true;
        }

        // When 20 entries are held, the five oldest are dropped before adding, so the list never
        // exceeds 20. A new 21st path leaves 16 entries.
        if (sentPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                sentPaths.remove(0);
            }
        }
        sentPaths.add(imgPath);
        return false;
    }

    /**
     * 获取屏幕真实的分辨率
     */
    private Point getScreenRealSize() {
        // If the lookup fails after the Point is created, the result is a 0x0 Point, not null.
        Point screenRealSize = null;
        try {
            screenRealSize = new Point();
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getRealSize(screenRealSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenRealSize;
    }


    /**
     * 截屏的回调接口
     */
    private ScreenshotListener listener;

    /**
     * The listener also gates the queries: while it is null, observer changes trigger no query.
     */
    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the main thread with the screenshot's file path.
     */
    public interface ScreenshotListener {
        void onScreenshot(String path);
    }
}
