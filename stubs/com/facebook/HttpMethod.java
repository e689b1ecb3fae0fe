// Stand-in for the Facebook SDK's com.facebook.HttpMethod (the graph service is not served here).
package com.facebook;

/**
 * The HTTP method of a GraphRequest; the app only reads the graph.
 */
public enum HttpMethod {
    GET
}
