package com.app.lgtregistration;

/**
 * Receives the reply of a registration request.
 */
public interface AsyncTaskComplete {
    void processFinish(String output);
}
