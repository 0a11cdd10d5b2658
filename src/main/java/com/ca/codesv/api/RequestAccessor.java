/*
 * Gives the Request being handled on the calling thread.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;

public interface RequestAccessor {

    Request getThreadRequest();
}
