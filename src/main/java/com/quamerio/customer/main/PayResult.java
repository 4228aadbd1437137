/*
 * Holds a raw payment result string. After parseResult is called, it also holds the text inside
 * its resultStatus={...} field. getResultStatus returns null before parsing or when that field is
 * absent.
 */
package com.quamerio.customer.main;

import android.text.TextUtils;

/**
 * 支付宝支付结果: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

    private String rawResult;
    private String resultStatus;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    /**
     * 取出 resultStatus 的值
     */
    public void parseResult() {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // 只在下一个 "key={" 前切分, result 里的分号不受影响
        for (String item : rawResult.split(";(?=\\w+=\\{)")) {
            if (item.startsWith("resultStatus={") && item.endsWith("}")) {
                resultStatus = item.substring("resultStatus={".length(), item.length() - 1);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
