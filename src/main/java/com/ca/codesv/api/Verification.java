/*
 * Pairs how often a registered request was seen with its expected-count matcher.
 */
package com.ca.codesv.api;

import org.hamcrest.Matcher;

public interface Verification {

    int observedInvocationCount();

    Matcher<Integer> expectedInvocationsMatcher();
}
