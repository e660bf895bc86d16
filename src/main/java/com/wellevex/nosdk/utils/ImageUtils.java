/*
 * Static wrappers around the shared image loader instance: one-time setup, plain display, circular
 * display with a fallback image, and release.
 */
package com.wellevex.nosdk.utils;

import android.content.Context;
import android.widget.ImageView;

import com.wellevex.imageloader.ImageLoaderManager;
import com.wellevex.imageloader.options.ImageViewShowOptions;
import com.wellevex.imageloader.transform.impl.CircleBitmapTransformation;

public class ImageUtils {

    public static void initImageLoader(Context context) {
        ImageLoaderManager.INSTANCE.checkInit(context);
    }

    /**
     * 显示圆形图片
     */
    public static void showCircleImage(ImageView iv, String url, int placeholderResource) {
        // placeholderResource is passed only as the error resource, not as a loading placeholder.
        // The circle transformation is applied to the loaded bitmap.
        ImageViewShowOptions options =
                new ImageViewShowOptions.Builder()
                        .setErrorResId(placeholderResource)
                        .setBitmapTransformation(new CircleBitmapTransformation())
                        .build();
        ImageLoaderManager.INSTANCE.show(url, iv, options);
    }

    /**
     * 显示图片
     */
    public static void showImage(ImageView iv, String url) {
        ImageLoaderManager.INSTANCE.show(url, iv);
    }

    public static void release() {
        ImageLoaderManager.INSTANCE.release();
    }

}
