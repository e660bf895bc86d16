package com.wellevex.imageloader.options

/**
 * Cache settings of the image loader: how long and how much the disk cache keeps, and the size of
 * the memory cache in KB.
 */
class ImageCacheOptions private constructor(builder: Builder) {

    val maxDiskCacheFileRetentionTime: Long = builder.maxDiskCacheFileRetentionTime

    val maxDiskCacheSize: Long = builder.maxDiskCacheSize

    val diskSizeUnit: SizeUnit = builder.diskSizeUnit

    val maxMemoryCacheSizeKB: Int = builder.maxMemoryCacheSizeKB

    class Builder {
        internal var maxDiskCacheFileRetentionTime = 7 * 24 * 60 * 60 * 1000L
        internal var maxDiskCacheSize = 50L
        internal var diskSizeUnit = SizeUnit.MB
        // An eighth of the memory the VM may use
        internal var maxMemoryCacheSizeKB = (Runtime.getRuntime().maxMemory() / SizeUnit.KB.valueOfByte / 8).toInt()

        fun setMaxDiskCacheFileRetentionTime(mills: Long) = apply { maxDiskCacheFileRetentionTime = mills }

        fun setMaxDiskCacheSize(size: Long, unit: SizeUnit) = apply {
            maxDiskCacheSize = size
            diskSizeUnit = unit
        }

        fun setMaxMemoryCacheSizeKB(sizeKB: Int) = apply { maxMemoryCacheSizeKB = sizeKB }

        fun build() = ImageCacheOptions(this)
    }
}
