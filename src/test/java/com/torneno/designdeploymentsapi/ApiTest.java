package com.torneno.designdeploymentsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class's server with the default host data, and the check of an error answer. */
abstract class ApiTest {
    static ApiServer api;

    @BeforeAll
    static void startApi() throws Exception {
        api = ApiServer.start();
    }

    @AfterAll
    static void stopApi() throws Exception {
        api.close();
    }

    static void assertError(ApiServer.Response response, int status, String errorCode) {
        assertEquals(status, response.status(), response.text());
        assertEquals(errorCode, response.json().getString("error"), response.text());
    }
}
