/*
 * Holds static prompt texts that stay "" until init() fills them, so reading them before init
 * gives empty text.
 */
package com.quamerio.customer.util;

/**
 * 提示文字。文字里的换行和缩进写成 \n、\t 两个字符, 由调用方替换
 */
public class AppConfig {

    // 长租到期提示
    public static String overtimeNotice = "";
    // 长租快到期提示, 接在 "距离您长租结束还有x小时x分钟," 之后
    public static String rentNotice = "";
    // 代金券使用说明
    public static String usageRule = "";

    public static void init() {
        // In the Java source, "\\t" and "\\n" produce a backslash followed by a letter, not a tab
        // or newline character.
        overtimeNotice = "\\t\\t您的长租已到期,请尽快还车。\\n\\t\\t超出时间将按普通租车标准计费。";
        rentNotice = "请及时还车或续租,到期未还将按普通租车标准计费。";
        usageRule = "1.代金券在还车结算时自动抵扣租金;\\n2.每次租车只能使用一张代金券,不找零,不兑现;\\n3.代金券须在有效期内使用,过期作废。";
    }
}
