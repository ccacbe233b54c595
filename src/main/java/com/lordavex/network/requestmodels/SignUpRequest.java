/*
 * Sign-up payload of account fields. A signature value is generated on each construction, and
 * first_name and last_name stay null until set.
 */
package com.lordavex.network.requestmodels;

import com.lordavex.utils.Utils;

public class SignUpRequest {
    public String email;
    public String username;
    public String password;
    public String access_grant;
    public String signature;
    public String first_name;
    public String last_name;

    public SignUpRequest(String email, String username, String password, String access_grant) {
        this.email = email;
        this.username = username;
        this.password = password;
        this.access_grant = access_grant;
        // Each new instance gets a fresh value from Utils.randomLetters(32).
        this.signature = Utils.randomLetters(32);
    }
}
