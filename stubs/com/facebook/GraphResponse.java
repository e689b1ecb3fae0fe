// Stand-in for the Facebook SDK's com.facebook.GraphResponse (the graph service is not served here).
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a GraphRequest's GET and the way to its next page.
 */
public class GraphResponse {

    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest request;
    private final String rawResponse;

    GraphResponse(GraphRequest request, String rawResponse) {
        this.request = request;
        this.rawResponse = rawResponse;
    }

    /**
     * The response body as text; null when the request could not be sent.
     */
    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * A request for the page named by the body's paging.next URL, with this request's token and
     * callback; null on the last page (no paging.next) or when the body is not JSON.
     */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        if (rawResponse == null) {
            return null;
        }
        try {
            JSONObject paging = new JSONObject(rawResponse).optJSONObject("paging");
            if (paging == null || paging.isNull("next")) {
                return null;
            }
            return new GraphRequest(request.getAccessToken(), paging.getString("next"), request.getCallback());
        } catch (JSONException e) {
            return null;
        }
    }
}
