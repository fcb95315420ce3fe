/*
 * Holds a user id, a username and password, and a second username and password pair in newUsername
 * and newPassword. It is a plain mutable holder with getters and setters and no validation, so
 * unset fields stay 0 or null.
 */
package com.lorsanor.domain;

public class Account {
    private int userId;
    private String username;
    private String password;
    /**
     * Nothing here links this pair to username and password; each field is set on its own.
     */
    private String newUsername;
    private String newPassword;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewUsername() {
        return newUsername;
    }

    public void setNewUsername(String newUsername) {
        this.newUsername = newUsername;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

}
