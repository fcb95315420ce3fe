/*
 * Represents one message between two user ids, with int read and type codes and the send time kept
 * as a string. convert turns a JSON array into a list of these by mapping the snake_case keys onto
 * the constructor's arguments in order.
 */
package com.lorsanor.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Msg {
    private int id;
    private int fromUid;
    private int toUid;
    private String content;
    private int read;
    private int type;
    private String sendTime;

    public Msg() {
    }

    public Msg(int id, int fromUid, int toUid, String content, int read, int type, String sendTime) {
        this.id = id;
        this.fromUid = fromUid;
        this.toUid = toUid;
        this.content = content;
        this.read = read;
        this.type = type;
        this.sendTime = sendTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFromUid() {
        return fromUid;
    }

    public void setFromUid(int fromUid) {
        this.fromUid = fromUid;
    }

    public int getToUid() {
        return toUid;
    }

    public void setToUid(int toUid) {
        this.toUid = toUid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public static List<Msg> convert(JSONArray items) {
        List<Msg> list = new ArrayList<Msg>();
        // Because the null check sits in the loop condition, a null array yields an empty list
        // instead of an exception.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // optInt and optString do not throw on a missing key. An absent number becomes 0 and
            // an absent string becomes the empty string, so a partly filled object still produces
            // a Msg.
            list.add(new Msg(item.optInt("id"), item.optInt("from_uid"), item.optInt("to_uid"),
                    item.optString("content"), item.optInt("read"), item.optInt("type"),
                    item.optString("send_time")));
        }
        return list;
    }
}
