/*
 * Stand-in for the HTTP request type that the chat SDK's transport builds (not served): a URL,
 * a method, a body and headers. Its builder s.a_2 sets a header with b(name, value).
 */
package com.a.a;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class s {
    private final String url;
    private final String method;
    private final String body;
    private final Map<String, String> headers;

    private s(a_2 builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public String body() {
        return body;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public static class a_2 {
        private String url;
        private String method = "GET";
        private String body;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public a_2 url(String url) {
            this.url = url;
            return this;
        }

        /** Sets the method and its body (null for none). */
        public a_2 method(String method, String body) {
            this.method = method;
            this.body = body;
            return this;
        }

        /** Sets a header, replacing an earlier value of the same name. */
        public a_2 b(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public s build() {
            return new s(this);
        }
    }
}
