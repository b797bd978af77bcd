/*
 * Declares three no-argument, no-result data operations for implementations to supply.
 */
package com.velbetor;

public interface DataHandler {
    void pullInternalData();
    void pushInternalData();
    void listAllSignatures();
}
