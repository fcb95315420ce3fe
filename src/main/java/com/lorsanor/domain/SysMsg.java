/*
 * Holds a message with an id, content text and a send-time string. The static convert builds a
 * list of them from a JSON array, one object per element.
 */
package com.lorsanor.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SysMsg {
    private int id;
    private String content;
    private String sendTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public static List<SysMsg> convert(JSONArray items) {
        List<SysMsg> list = new ArrayList<SysMsg>();
        // The null test in the loop condition makes a null array give an empty list.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            SysMsg sysMsg = new SysMsg();
            // Absent keys fall back to 0 for id and to the empty string for content and send_time,
            // as the opt getters do.
            sysMsg.setId(item.optInt("id"));
            sysMsg.setContent(item.optString("content"));
            sysMsg.setSendTime(item.optString("send_time"));
            list.add(sysMsg);
        }
        return list;
    }
}
