/* Stand-in for the host's JSONObject: hands on to org.json, and a chained put keeps this type. */
package com.torneno.jsonrpc;

public class JSONObject extends org.json.JSONObject {
    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, int value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, boolean value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject putOpt(String key, Object value) {
        super.putOpt(key, value);
        return this;
    }
}
