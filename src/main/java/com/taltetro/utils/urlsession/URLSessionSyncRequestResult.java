/*
 * Holder that carries a request's outcome, JSON response and error message.
 */
package com.taltetro.utils.urlsession;

import org.json.JSONObject;

class URLSessionSyncRequestResult {
    public URLSessionResultCode resultCode;
    public JSONObject responseData;
    public String errMessage;
}
