package com.torneno.designdeploymentsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.prometheus.client.CollectorRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class's server with the default host data, and the check of an error answer. */
abstract class ApiTest {
    /**
     * One server per test class, shared by its tests; a test may restart it with stopApi and
     * startApi.
     */
    static ApiServer api;

    @BeforeAll
    static void startApi() throws Exception {
        api = ApiServer.start();
    }

    @AfterAll
    static void stopApi() throws Exception {
        api.close();
    }

    /** The errors an action's metrics have counted, in this JVM since it started. */
    static double errors(String metric) {
        // The registry is shared and never reset, so tests compare values before and after an
        // action. An unregistered metric gives null, which throws on unboxing.
        return CollectorRegistry.defaultRegistry.getSampleValue(metric + "_errors_total");
    }

    static void assertError(ApiServer.Response response, int status, String errorCode) {
        // The body is the failure message, so a wrong status shows what the server answered.
        assertEquals(status, response.status(), response.text());
        assertEquals(errorCode, response.json().getString("error"), response.text());
    }
}
