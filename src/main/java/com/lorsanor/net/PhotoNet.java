/*
 * Handles photos: getImage downloads an image URL into a local cache and returns a file Uri,
 * getAlbum lists a user's album, and delPhoto removes one photo. Each cache file sits in Global's
 * cache directory and is named by the MD5 of the URL plus the URL's extension. So the same URL
 * always maps to the same file, and a later call returns it without a network request. getAlbum
 * and delPhoto go through HttpHelper, while getImage opens its own HttpURLConnection.
 */
package com.lorsanor.net;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lorsanor.domain.Photo;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.MD5;
import com.lorsanor.utils.ParamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoNet {

    /**
     * Returns null when the server answers with anything but 200 or the rename fails. I/O errors
     * propagate to the caller.
     */
    public static Uri getImage(Activity activity, String urlPath) throws Exception {
        // The extension is taken from the last dot in the whole URL; a URL ending in b.jpg gives
        // the hash followed by .jpg. urlPath must contain a dot, since otherwise lastIndexOf gives
        // -1 and substring throws.
        File file = new File(Global.getInstance(activity).getCache(), MD5.getMD5(urlPath) + urlPath.substring(urlPath.lastIndexOf(".")));
        if (file.exists()) {
            return Uri.fromFile(file);
        } else {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            // written to a temporary file beside the cache file, renamed to it only once complete
            File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                int code = conn.getResponseCode();
                if (code == 200) {
                    //检查写权限
                    if (ContextCompat.checkSelfPermission(activity, (Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                        // The permission request is asynchronous, and the download continues here
                        // without waiting for the answer.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }

                    fos = new FileOutputStream(tmp);
                    is = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    // Closed before the rename so that all bytes are written; the finally block
                    // closes it again, which has no further effect.
                    fos.close();
                    if (tmp.renameTo(file)) {
                        return Uri.fromFile(file);
                    }
                }
            } finally {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // Removes any partial download. After a successful rename, tmp no longer exists
                // and this call does nothing.
                tmp.delete();
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * self is sent under the key self. Returns the photos for ret_code 0 and null otherwise. A
     * ret_code 0 reply without data throws.
     */
    public static List<Photo> getAlbum(Context context, int userId, int self) {
        String api = Constant.URL_API + "get_album";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        params.put("self", self);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONArray items = jobj.optJSONObject("data").optJSONArray("items");
                // Photo.convert receives items as it is, including null when data has no items
                // array.
                return Photo.convert(items);
            }
        }
        return null;
    }

    /**
     * pwd is sent both in the body and as the input to the sign header. Returns ret_code, or 10
     * when it is missing or the reply is empty.
     */
    public static int delPhoto(Context context, String photoUrl, String pwd) {
        String api = Constant.URL_API + "del_photo";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("url", photoUrl);
        params.put("pwd", pwd);
        String resp = helper.getHtml(api, params, ParamUtils.md5WithSalt(pwd));
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            return jobj.optInt("ret_code", 10);
        }

        return 10;
    }

}
