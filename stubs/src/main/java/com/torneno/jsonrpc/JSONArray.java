/* Stand-in for the host's JSONArray: hands on to org.json. */
package com.torneno.jsonrpc;

public class JSONArray extends org.json.JSONArray {
}
