package com.wellevex.imageloader.options

/**
 * Cache settings of the image loader: how long and how much the disk cache keeps, and the size of
 * the memory cache in KB.
 */
class ImageCacheOptions private constructor() {

    val maxDiskCacheFileRetentionTime = 7 * 24 * 60 * 60 * 1000L

    val maxDiskCacheSize = 50L

    val diskSizeUnit = SizeUnit.MB

    // An eighth of the memory the VM may use
    val maxMemoryCacheSizeKB = (Runtime.getRuntime().maxMemory() / SizeUnit.KB.valueOfByte / 8).toInt()

    class Builder {
        fun build() = ImageCacheOptions()
    }
}
