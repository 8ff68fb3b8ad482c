/* Stand-in for the host's WebApiErrorProperties: the keys of a web API error body. */
package com.torneno.common.webapi;

public enum WebApiErrorProperties {
    TITLE("title"),
    ERROR("error"),
    MESSAGE("message"),
    RESOURCE("resource");

    private final String property;

    WebApiErrorProperties(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }
}
