/*
 * Receives one string message, such as the URL of a page an overlay web view finished loading.
 */
package com.velbetor;

public interface MessageCallback {
    void onMessage(String message);
}
