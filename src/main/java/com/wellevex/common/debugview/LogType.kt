package com.wellevex.common.debugview

/**
 * The type string is the key that DebugViewPagerAdapter uses to find a page; the order is the panel's page
 * order, since DebugView selects a page by ordinal.
 */
enum class LogType(val type: String) {
    NORMAL_LOG("normal_log"), // 普通日志
    NET_LOG("net_log"), // 网络请求日志
    BI_LOG("bi_log"), // 发送数据日志
    CHECK_TOOL("check_tool"), // 工具
    CONFIG_LOG("config_log"), // 远程配置
}
