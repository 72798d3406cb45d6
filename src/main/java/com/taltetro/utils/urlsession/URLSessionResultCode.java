/*
 * Outcomes a request can report to its completion callback.
 */
package com.taltetro.utils.urlsession;

public enum URLSessionResultCode {
    SUCCESS, FAILED, NETWORK_EXCEPTION, EXCEPTION,
}
