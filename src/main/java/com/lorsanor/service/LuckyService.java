/*
 * Two static helpers that talk to the server without holding any state. getLucky asks the API for
 * lucky users matching the current profile's sex. getImage returns a local file Uri for an image
 * URL, downloading it into the cache directory the first time and reusing the cached file
 * afterwards.
 */
package com.lorsanor.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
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

import org.json.JSONObject;

public class LuckyService {
	
	public static List<UserInfo> getLucky(Context context) throws Exception{
		String url = Constant.URL_API + "good_luck";
		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		
		UserInfo profile = MyProfile.getProfile(context);
		// The sex of the loaded profile is sent, so a profile must exist before this is called.
		params.put("sex", String.valueOf(profile.getSex()));
		
		String body = http.getHtml(url, params, null);
		List<UserInfo> users = null;
		if(!TextUtils.isEmpty(body)){
			JSONObject json = CommonUtils.convertResp(body);
			// A missing ret_code falls back to 10, so only an explicit 0 parses the lucks array;
			// an empty body or any other code returns null.
			if(json.optInt("ret_code", 10) == 0){				
				users = UserInfo.convert(json.optJSONObject("data").optJSONArray("lucks"));
			}
		}
		
		return users;
	}
	
	public static Uri getImage(Context context, String imgUrl) throws Exception{
		
		// The cache name is the MD5 of the whole URL plus its extension, for example an MD5 hash
		// followed by ".jpg", so the same URL always maps to the same file.
		File file = new File(Global.getInstance(context).getCache(), MD5.getMD5(imgUrl) + imgUrl.substring(imgUrl.lastIndexOf(".")));
		if(file.exists())
			return Uri.fromFile(file);
		
		URL url = new URL(imgUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        InputStream is = null;
        // 先写入同目录的临时文件，下载完整后才改名为缓存文件
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        FileOutputStream fos = null;
        try {
            int responseCode = conn.getResponseCode();
            // Any status other than 200 skips the download and the method ends by returning null.
            if(responseCode == 200) {
                fos = new FileOutputStream(tmp);
                
                //获取数据流
                is = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int length = -1;
                while((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                // If the rename fails, the method falls through to return null even though the
                // bytes were downloaded.
                if(tmp.renameTo(file))
                    return Uri.fromFile(file);
            }
        } finally {
            if(is != null)
                is.close();
            if(fos != null)
                fos.close();
            // After a successful rename the temporary file no longer exists, so this only removes
            // a partial or failed download.
            tmp.delete();
            conn.disconnect();
        }
        
        return null;
	}
}
