/*
 * Protocol-specific fluent builder whose build yields an engine Response.
 */
package com.ca.codesv.sdk;

public interface ResponseBuilder {

    Response build();
}
