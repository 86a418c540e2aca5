/*
 * Holds one API reply's status, headers and body, and reads the body as JSON only when the
 * Content-Type header says it is JSON. getJsonData builds on getJsonResponse, and both return null
 * rather than throw when the reply doesn't qualify.
 */
package com.quatadex.coronaads;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse {

    protected int statusCode;
    protected Header[] headers;
    protected String responseString;

    public ApiResponse(int status, Header[] heads, String response) {
        statusCode = status;
        headers = heads;
        responseString = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public String getHeader(String name) {
        // Case-sensitive linear search that returns the first matching header; headers must be
        // non-null.
        for (Header h : headers) if (h.getName().equals(name)) return h.getValue();
        return null;
    }

    public String getResponse() {
        return responseString;
    }

    public JSONObject getJsonResponse() {
        String type = getHeader("Content-Type");
        // Exact match only: "application/json; charset=utf-8" also yields null.
        if (!"application/json".equals(type)) {
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responseString);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public JSONObject getJsonData() {
        JSONObject json = getJsonResponse();
        if (json != null) {
            // Null when there is no JSON or when "data" is missing or not an object.
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                return data;
            }
        }
        return null;
    }
}
