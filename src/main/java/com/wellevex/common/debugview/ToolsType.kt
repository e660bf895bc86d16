package com.wellevex.common.debugview

/**
 * Each string names one check item. The constants are grouped by the service being checked.
 */
enum class ToolsType(val type: String) {
    // 初始化检查
    INIT("init"), // SDK初始化及状态
    INIT_CONFIG("init_config"), // 初始化配置加载
    ENV("env"), // 环境配置
    ENV_URL("env_url"), // 各服务的基础地址

    // 通用配置
    NORMAL_CONFIG("normal_config"), // 正式配置加载

    // 渠道登陆检查
    LOGIN_INIT("login_init"), // 初始化登陆渠道
    LOGIN_CONFIG("login_config"), // 登陆渠道配置

    // Google
    GOOGLE_CONFIG("google_config"),// Google 配置

    // Facebook
    FB_CONFIG("fb_config"),// Facebook 配置
    FB_LOGIN("fb_login"), // Facebook 登陆日志
    FB_AUTO_LOG_APP_EVENT("fb_auto_log_app_event"), // 自动埋点
    FB_COLLECT_AD_ID("fb_collect_ad_id"), // 广告ID获取

    // AF
    AF_CONFIG("appsflyer_config"), // 配置
    AF_INIT("appsflyer_init"), // 初始化
    AF_GET_UID("appsflyer_get_uid"), // 获取uid
    AF_SET_CUSTOM_ID("appsflyer_set_custom_id"), // 设置CustomerUserId

    // Firebase
    FIREBASE_CONFIG("firebase_config"),// 配置
    FIREBASE_GET_APP_INSTANCE_ID("firebase_get_app_instance_id"), // 获取AppInstanceId
    FIREBASE_SET_USERID("firebase_set_user_id"), // 设置 userId

    // AIHelp
    AI_HELP_CONFIG("ai_help_config"),// 配置
    AI_HELP_PUSH_INIT("ai_help_push_init"), // 初始化Push
    AI_HELP_PUSH_TOKEN("ai_help_push_token"), // Push Token

    // Push
    PUSH_INIT("push_init"), //   Push 初始化、监听等
    PUSH_ACCOUNT_ID("push_account_id"),
    PUSH_TAGS("push_tags"),

    // Line
    LINE_CONFIG("line_config"), // 配置

    // Snapchat
    SNAPCHAT_CONFIG("snapchat_config"), // 配置

}
