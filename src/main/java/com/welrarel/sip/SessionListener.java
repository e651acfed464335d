package com.welrarel.sip;

/**
 * Callbacks reporting the status, errors and completion of a SIP request.
 */
public interface SessionListener {
    /**
     * Notify listeners of the status of SIP request
     */
    void onStatusCode(int statusCode);

    /**
     * Notify listeners of error in SIP session
     */
    void onError(int statusCode, String method);


    void onComplete();
}
