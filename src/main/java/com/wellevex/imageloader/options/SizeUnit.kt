package com.wellevex.imageloader.options

/**
 * 当前支持的单位
 */
enum class SizeUnit(val valueOfByte: Int) {

    // KB
    KB(1024),

    // MB
    MB(KB.valueOfByte * 1024);
}
