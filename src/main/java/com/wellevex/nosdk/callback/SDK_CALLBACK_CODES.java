package com.wellevex.nosdk.callback;

/**
 * 错误码
 * <p>
 * 错误码末三位代表错误、前面的数字代表模块<br/>
 * {@code 10:SDK核心}<br/>
 * {@code 20:数据查询}<br/>
 * {@code 150:Session相关}<br/>
 *
 */
public interface SDK_CALLBACK_CODES {
    // SDK 核心（10X）
    /**
     * 参数错误
     */
    int PARAM_ERROR = 10000;
    /**
     * 没有初始化
     */
    int NO_INIT_ERROR = 10001;
    /**
     * 已初始化
     */
    int HAS_INIT_ERROR = 10002;

    /**
     * sdk 内部的错误
     */
    int INTERNAL_ERROR = 10003;

    /**
     * 登录取消
     */
    int LOGIN_CANCEL = 10004;

    /**
     * 登录失败
     */
    int LOGIN_FAIL = 10005;

    /**
     * 网络错误
     */
    int NETWORK_ERROR = 10006;

    /**
     * 支付错误：支付道具不存在
     */
    int PAY_ERROR_PRODUCT_NOT_EXIST = 10007;

    /**
     * 支付错误：存在未完成的订单
     */
    int PAY_ERROR_EXIST_UNFINISHED_ORDER = 10008;

    /**
     *  支付错误：用户取消支付
     */
    int PAY_ERROR_USER_CANCEL = 10009;
    /**
     * 支付错误：支付出错
     */
    int PAY_ERROR = 10010;

    /**
     * 请求需要登录
     */
    int ERROR_REQUIRE_LOGIN = 10011;

    /**
     * 支付错误：支付挂起
     */
    int PAY_ERROR_PENDING = 10012;

    /**
     * 禁用Google登录
     */
    int DISABLE_GOOGLE_LOGIN = 10013;

    /**
     * 禁用Facebook登录
     */
    int DISABLE_FACEBOOK_LOGIN = 10014;

    /**
     * 禁用自有账号登录
     */
    int DISABLE_WELLEVEX_LOGIN = 10015;

    /**
     * 存档冲突
     */
    int SAVE_GAMES_EXIST_CONFLICT = 10016;


    /**
     * 云存档打开快照文件失败
     */
    int SAVE_GAMES_OPEN_SNAPSHOT_FAIL = 10017;

    /**
     * 云存档写入数据失败
     */
    int SAVE_GAMES_WRITE_DATA_FAIL = 10018;

    /**
     * 云存档读取数据失败
     */
    int SAVE_GAMES_READ_DATA_FAIL = 10019;

    /**
     * 支付中途退出
     */
    int PAY_ABNORMAL_EXIT = 10020;

    /**
     * 禁用获取FB好友列表
     */
    int DISABLE_GET_FACEBOOK_FRIENDS = 10021;
    /**
     * 禁用GPG云存档
     */
    int DISABLE_GOOGLE_SAVE_GAMES = 10022;

    /**
     *  支付道具未消耗
     */
    int PAY_ERROR_UN_CONSUME_ITEM = 10023;

    /**
     * 创建深度链接失败
     */
    int DEEP_LINK_CREATE_URL_FAIL = 10024;

    /**
     *  转移码为空
     */
    int TRANSFER_CODE_IS_BLANK = 10025;

    /**
     *  SDK状态为登录中
     */
    int DOING_LOGIN = 10026;

    /**
     * 支付错误:BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,商店中暂无法使用该功能
     */
    int PAY_ERROR_BILLING_UNAVAILABLE = 10027;
    /**
     * 支付错误：sdk订单号在通道上不一致
     */
    int PAY_ERROR_SDK_ORDER_ID_INCONSISTENT = 10028;
    /**
     * 支付错误：支付结果未知
     */
    int PAY_ERROR_UNKNOWN_RESULT = 10029;
    /**
     * 支付错误：已拥有该道具
     */
    int PAY_ERROR_ITEM_ALREADY_OWNED = 10030;
    /**
     * 支付错误：订阅已生效
     */
    int PAY_ERROR_SUB_IS_ACTIVE = 10031;
    /**
     * 支付错误: 查询商品失败
     */
    int PAY_ERROR_QUERY_PRODUCT_FAIL = 10032;
    /**
     * 支付错误: 订阅过期，且处于容留期
     */
    int PAY_ERROR_SUB_IS_RETENTION_PERIOD = 10033;
    /**
     * 支付错误: 订阅过期，且处于暂停期
     */
    int PAY_ERROR_SUB_IS_PAUSE_PERIOD = 10034;
    /**
     * 支付错误: 订阅过期，且处于降级取消期
     */
    int PAY_ERROR_SUB_IS_DOWN_CANCEL_PERIOD = 10035;
    /**
     * 支付错误：其他同组的订阅已生效
     */
    int PAY_ERROR_OTHER_SUB_PRODUCT_IS_ACTIVE = 10036;






    // 数据查询 (20X)
    /**
     * 查询错误
     */
    int QUERY_ERROR = 20000;

    /**
     * 列表为空
     */
    int LIST_EMPTY = 20001;

    // 用户email信息错误
    /**
     * 邮箱未通过验证
     */
    int MAIL_INVALID = 30001;

    /**
     * 输入为空
     */
    int CONTENT_EMPTY = 30002;
    /**
     * 检测到用户为机器人
     */
    int CHECK_USER_IS_ROBOT = 30003;

    // 不支持
    /**
     * 不支持
     */
    int NO_SUPPORT = 40000;

    /**
     * 认证账号不存在
     */
    int AUTH_ACCOUNT_NOT_EXIST = 200005;

    // session 相关（15X）
    /**
     * 无效的sdk token错误
     */
    int INVALID_SDK_TOKEN_ERROR = 150001;
}
