/*
 * Holds a readback session id and its list of APDU strings; Gson reads and writes the list under
 * the JSON key "apdus" instead of the field name.
 */
package com.assaabloy.mobilekeys.api.internal.readback;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Apdus {

    private String sessionId;

    @SerializedName("apdus")
    private List<String> readbackApdus;

    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}
