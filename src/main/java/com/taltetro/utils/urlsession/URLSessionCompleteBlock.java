/*
 * Callback that receives a request's outcome, JSON response and error message.
 */
package com.taltetro.utils.urlsession;

import org.json.JSONObject;

public interface URLSessionCompleteBlock {
    void onComplete(URLSessionResultCode resultCode, JSONObject responseData, String errMessage);
}
