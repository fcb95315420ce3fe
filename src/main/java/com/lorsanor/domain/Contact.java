/*
 * Pairs a user id, an int read flag and a send-time string, all fixed at construction, with a
 * UserInfo that is attached later through setUser and is null until then.
 */
package com.lorsanor.domain;

public class Contact {
    private int userId;
    private int read;
    private String sendTime;
    private UserInfo user;

    public Contact(int userId, int read, String sendTime) {
        this.userId = userId;
        this.read = read;
        this.sendTime = sendTime;
    }

    public int getUserId() {
        return userId;
    }

    public int getRead() {
        return read;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
