/*
 * Holds the app id, device id, SDK version, user agent and a fixed protocol version, and copies
 * them onto a request builder as transport headers. The private a(Object) turns null values into
 * empty strings, so each of the five headers is given a string, never null.
 */
package com.layer.transport.c;

import com.a.a.s;

import java.util.UUID;

/**
 * Keeping together client identifiers passed to the service via Layer transport headers
 *
 */
public class a_2 {
    private final UUID appId;
    private final String deviceId;

    private final String sdkVersion;
    /**
     * Sent as the LAYER-PROTOCOL-VERSION header. It is fixed at 7 for every instance and cannot be
     * set through the constructor.
     */
    private final Integer protocolVersion = 7;
    private final String userAgent;


    public a_2(UUID appId, String deviceId, String sdkVersion, String userAgent) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.sdkVersion = sdkVersion;
        this.userAgent = userAgent;
    }

    public final UUID a() {
        return appId;
    }

    public final String b() {
        return deviceId;
    }

    public final String c() {
        return userAgent;
    }

    /**
     * Null becomes "" and anything else becomes its toString(). For example, a null deviceId
     * yields an empty LAYER-DEVICE-ID value.
     */
    private static String a(Object obj) {
        return (null == obj ? "" : obj.toString());
    }

    /**
     * Attach our client information to the given request builder instance
     */
    public final s.a_2 a(s.a_2 requestBuilder) {
        // Returns whatever builder the last b call yields.
        return requestBuilder
                .b("LAYER-APP-ID", a(appId))
                .b("LAYER-DEVICE-ID", a(deviceId))
                .b("LAYER-PROTOCOL-VERSION", a(protocolVersion))
                .b("LAYER-SDK-VERSION", a(sdkVersion))
                .b("User-Agent", a(userAgent));

    }
}
