/*
 * Holds a user's name, email, phone number and password in public fields that start as empty
 * strings. The three-argument constructor leaves the password empty.
 */
package com.sollaro.android.crypto.model;

/**
 * The logged-in user's account data. Fields are never null.
 */
public class User {
    public String userName = "";
    public String email = "";
    public String phoneNumber = "";
    public String password = "";

    public User() {
    }

    public User(String userName, String email, String phoneNumber) {
        this.userName = userName;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public User(String userName, String email, String phoneNumber, String password) {
        this.userName = userName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.password = password;
    }
}
