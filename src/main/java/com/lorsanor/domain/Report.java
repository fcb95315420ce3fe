/*
 * Holds a user id, an int cheater code and a content string. userId is a boxed Integer, so unlike
 * the int field it can be null, and it is null until set.
 */
package com.lorsanor.domain;

public class Report {
    private Integer userId;
    private int cheater;
    private String content;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public int getCheater() {
        return cheater;
    }

    public void setCheater(int cheater) {
        this.cheater = cheater;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
