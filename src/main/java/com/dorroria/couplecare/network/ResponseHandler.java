package com.dorroria.couplecare.network;

import org.json.JSONObject;

/**
 * Receives the server's answer, or null when no answer came.
 */
public interface ResponseHandler {
    void handleResponse(JSONObject jo);
}
