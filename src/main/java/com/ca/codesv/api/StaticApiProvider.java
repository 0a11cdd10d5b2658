package com.ca.codesv.api;

/**
 * Holds the VirtualServiceBuilder of the running JUnit rule or extension, so a test body can reach
 * it without a field.
 */
public class StaticApiProvider {

    private static final StaticApiProvider instance = new StaticApiProvider();

    private volatile VirtualServiceBuilder apiInstance;

    private StaticApiProvider() {
    }

    public static StaticApiProvider getInstance() {
        return instance;
    }

    public VirtualServiceBuilder getApiInstance() {
        return apiInstance;
    }

    public void setApiInstance(VirtualServiceBuilder apiInstance) {
        this.apiInstance = apiInstance;
    }

    public void cleanApiInstance() {
        apiInstance = null;
    }
}
