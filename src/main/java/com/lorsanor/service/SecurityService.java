/*
 * Runs a two-step key exchange with the server through SecurityNet, retrying until the session
 * carries a non-empty key3.
 */
package com.lorsanor.service;

import android.text.TextUtils;
import android.util.Pair;

import com.lorsanor.domain.SecuritySession;
import com.lorsanor.net.SecurityNet;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.RSACryptography;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SecurityService {

    static final String TAG = "SecurityService";

    /**
     * Makes up to times attempts and logs any exception without stopping the loop. Returns the
     * last session, which may be null or may lack key3 if every attempt failed; a times of 0
     * returns null.
     */
    public SecuritySession shake(int times) {
        SecuritySession session = null;
        for (int i = 0; i < times; i++) {
            try {
                session = shake();
            } catch (Exception e) {
                Logger.e(TAG, "第" + (i + 1) + "次握手失败......", e);
            }

            if (session != null && !TextUtils.isEmpty(session.getKey3())) {
                break;
            }

            try {
                // The 500 ms pause also follows a failed final attempt, and an interrupt is
                // ignored.
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
            }
        }
        return session;
    }

    private SecuritySession shake() throws Exception {
        SecuritySession session = SecurityNet.shake1();
        if (session != null) {
            // A fresh key pair is made on each attempt: p2 travels inside the encrypted payload,
            // and p3 is sent in clear along with the sid.
            Pair<String, String> keyPairsStr = RSACryptography.getKeyPairString();
            String p2 = keyPairsStr.first.toString();
            String p3 = keyPairsStr.second.toString();
            String sid = session.getSid();

            // 用服务端公钥 p1 加密本地生成的 p2
            JSONObject prObj = new JSONObject();
            prObj.put("p2", p2);
            String pr = URLEncoder.encode(RSACryptography.encryptByPublicKey(prObj.toString(), session.getP1()), "utf-8");

            String key3 = SecurityNet.shake2(sid, p3, pr);
            session.setKey3(key3);
            // p1 is blanked once it has been used, so the returned session no longer carries the
            // server key.
            session.setP1("");
        }

        return session;
    }

}
