package com.app.lgtlogin;

/**
 * Receives the reply of an account request (login check, account info).
 */
public interface CheckLoginTaskComplete {
    void checkLoginProcessFinish(String result);
}
