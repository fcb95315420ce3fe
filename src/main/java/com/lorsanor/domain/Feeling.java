/*
 * Holds a content string and a second newContent string, both null until set, in a plain holder
 * with getters and setters and no checks.
 */
package com.lorsanor.domain;

public class Feeling {
    private String content;
    private String newContent;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNewContent() {
        return newContent;
    }

    public void setNewContent(String newContent) {
        this.newContent = newContent;
    }

}
