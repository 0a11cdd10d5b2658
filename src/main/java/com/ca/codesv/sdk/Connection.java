package com.ca.codesv.sdk;

/**
 * Marks what a protocol intercepts. Servers and navigators are kept per connection, so
 * implementations compare by value.
 */
public interface Connection {
}
