/*
 * Keeps system messages in a local table and tops it up from the server. get() asks for messages
 * newer than the largest stored id, saves any that arrive and returns the whole local list.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.data.SysMsgMapper;
import com.lorsanor.domain.SysMsg;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SysMsgService {

    Context context;
    private SysMsgMapper sysMsgMapper;


    public SysMsgService(Context context) {
        this.context = context;
        sysMsgMapper = new SysMsgMapper(context);
    }

    /**
     * Local messages are returned even when the fetch gives null or an empty list; an exception
     * from the request propagates to the caller.
     */
    public List<SysMsg> get() throws Exception {
        List<SysMsg> list = get(sysMsgMapper.selectMaxId());
        if (list != null && list.size() > 0) {
            sysMsgMapper.save(list);
        }
        return sysMsgMapper.selectAll();
    }

    /**
     * 从服务器获取新的SysMsg
     * 
     * @param maxId 本地已有的最大SysMsg id
     * @return 获取失败时返回null
     * @throws Exception
     */
    private List<SysMsg> get(int maxId) throws Exception {
        String url = Constant.URL_API + "sysmsg/get";
        HttpHelper httpHelper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        // max_id is the server-side cursor; with an empty table it is whatever selectMaxId
        // returns.
        params.put("max_id", maxId);
        List<SysMsg> list = null;

        String html = httpHelper.getHtml(url, params, null);
        if (!TextUtils.isEmpty(html)) {
            JSONObject json = CommonUtils.convertResp(html);
            if (json.optInt("ret_code", 10) == 0) {
                // The items array is read from the data object of a successful reply.
                list = SysMsg.convert(json.optJSONObject("data").optJSONArray("items"));
            }
        }

        return list;
    }

    /**
     * 删除SysMsg
     * 
     * @param sysMsgId
     * @return 是否删除成功
     * @throws Exception
     */
    public boolean del(int sysMsgId) throws Exception {
        boolean delSuccess = false;
        try {
            // Any exception from the delete is swallowed and shows up only as a false return.
            sysMsgMapper.del(sysMsgId);
            delSuccess = true;
        } catch (Exception e) {
        }
        return delSuccess;
    }
}
