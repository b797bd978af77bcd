// Stand-in for SK Planet's IAP response (not served): the answer's JSON text.
package com.skplanet.dodo;

public class IapResponse {

    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}
