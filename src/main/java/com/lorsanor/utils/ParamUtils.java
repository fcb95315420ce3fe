/*
 * Builds the common request parameters and a signature over them. getParams collects the package
 * name, version code, channel and a user id. createLinkString turns a map into sorted key=value
 * pairs joined by "&". buildSign hashes that text together with an MD5 of a secret built into the
 * class. md5WithSalt is a separate helper that hashes a password with Constant.SALT appended.
 */
package com.lorsanor.utils;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamUtils {
    private static String QSTRING_SPLIT = "&";
    private static String QSTRING_EQUAL = "=";

    public static Map<String, Object> getParams(Context context) {
        Global globe = Global.getInstance(context);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app", globe.getPkgName()); //设置包名
        params.put("app_ver", globe.getVerCode()); //应用版本号
        params.put("chan", globe.getChannel()); // 设置渠道
        // A userId of 0 means no id is held in memory, so the stored profile is read instead; if
        // neither has an id, "user_id" is left out of the map entirely.
        if (MyProfile.userId != 0) {
            params.put("user_id", String.valueOf(MyProfile.userId));
        } else {
            UserInfo userInfo = MyProfile.getProfile(context);
            if (userInfo != null && userInfo.getUserId() != null) {
                params.put("user_id", String.valueOf(userInfo.getUserId()));
            }
        }
        return params;
    }

    public static String buildSign(Map<String, Object> params) {
        String signStr;
        String sign;

        signStr = createLinkString(params);
        // The secret is hashed on its own first, so the final input has the form
        // "linkString&secretHash", e.g. "a=1&b=2&" followed by the secret's hash for the map {b=2,
        // a=1}.
        sign = MD5.getMD5(getSignature());
        sign = MD5.getMD5(signStr + QSTRING_SPLIT + sign);
        return sign;
    }

    public static String md5WithSalt(String passwd) {
        return Md5EncryptUtil.md5(passwd + Constant.SALT);
    }

    private static String getSignature() {
        String SECRET_INPUT = "#SIGNING_SECRET_PLACEHOLDER_SIGNING_SECRET_PLACEHOLDER_##";
        // This drops the first character and keeps the next 55, so the literal must be at least 56
        // characters long or substring throws; the return then removes the three characters at
        // indexes 16 to 18.
        SECRET_INPUT = SECRET_INPUT.substring(1, 56);
        return SECRET_INPUT.substring(0, 16) + SECRET_INPUT.substring(19, SECRET_INPUT.length());
    }

    public static String createLinkString(Map<String, Object> params) {

        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting the keys makes the output independent of HashMap iteration order, so the same
        // map always yields the same text to sign.
        Collections.sort(keys);

        StringBuilder prestr = new StringBuilder();

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            Object value = params.get(key);

            // Null values are written as "unknown"; other values are appended through their
            // toString without any escaping, and an empty map yields "".
            if (value == null) {
                value = "unknown";
            }

            if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
                prestr.append(key).append(QSTRING_EQUAL).append(value);
            } else {
                prestr.append(key).append(QSTRING_EQUAL).append(value).append(QSTRING_SPLIT);
            }
        }

        return prestr.toString();
    }

}
