/*
 * Stateless helper: the digest depends only on the map's entries and the class constant, never on
 * the map's iteration order.
 */
package com.quamerio.customer.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 请求签名: 参数按名字排序拼成 k=v&k=v, 后接 &key=密钥, 取 MD5 小写十六进制
 */
public class SignUtil {

    private static final String KEY = "c2f1e07a9d4b4e6f8a35b1d9e6c07f42";

    public static String buildSign(Map<String, String> params) {
        List<String> names = new ArrayList<>(params.keySet());
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // Sorted String order is case-sensitive, with uppercase before lowercase; {b=2, a=1}
            // builds a=1&b=2& before the key part.
            sb.append(name).append("=").append(params.get(name)).append("&");
        }
        sb.append("key=").append(KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF keeps negative bytes from sign-extending, so -1 prints as ff
                // and the 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
