package com.wellevex.common.debugview

/**
 * The type string is the key that DebugViewPagerAdapter uses to find a page.
 */
enum class LogType(val type: String) {
    NORMAL_LOG("normal_log"), // 普通日志
    BI_LOG("bi_log"), // 发送数据日志
    NET_LOG("net_log"), // 网络请求日志
    CONFIG_LOG("config_log"), // 远程配置
    CHECK_TOOL("check_tool"), // 工具
}
