package com.lordavex.network.requestmodels;

/**
 * Body of the login request. username holds what the user typed, a username or an e-mail.
 */
public class LoginRequest {
    public String username;
    public String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
