package com.ca.codesv.api.matchers;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Predicate;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class GenericMatchers {

    /**
     * Set by the engine before each match to the request being matched on that thread.
     */
    private static volatile RequestAccessor requestAccessor;

    private GenericMatchers() {
    }

    public static void setRequestAccessor(RequestAccessor accessor) {
        requestAccessor = accessor;
    }

    /**
     * Matches the requests that the predicate accepts.
     */
    public static Matcher<Request> customMatcher(final Predicate<Request> predicate) {
        return new TypeSafeMatcher<Request>() {
            @Override
            protected boolean matchesSafely(Request request) {
                return predicate.test(request);
            }

            @Override
            public void describeTo(Description description) {
                description.appendText("a request accepted by a custom predicate");
            }
        };
    }
}
