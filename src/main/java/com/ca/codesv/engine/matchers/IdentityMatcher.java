/*
 * Hamcrest matcher on Request that accepts any non-null request. identity() is a static factory
 * for use inside matcher expressions, and describeTo reads as "a non-null Request".
 */
package com.ca.codesv.engine.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class IdentityMatcher extends TypeSafeMatcher<Request> {

  public static IdentityMatcher identity() {
    return new IdentityMatcher();
  }
  
  @Override
  protected boolean matchesSafely(Request actual) {
    return actual != null;
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a non-null Request");
  }

}
