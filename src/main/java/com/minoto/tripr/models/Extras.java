/*
 * Holds three flags from the server, each with its own text and URL, read from a JavaJson object:
 * a popup, a forced logout and a blocked login. The boolean getters treat only the exact string
 * "1" as on.
 */
package com.minoto.tripr.models;

public class Extras {
    public String hasPopup;
    public String popupText;
    public String popupUrl;
    public String forceLogout;
    public String forceLogoutText;
    public String forceLogoutUrl;
    public String blockLogin;
    public String blockLoginText;
    public String blockLoginUrl;

    /**
     * Uses asString rather than asStringValue, so a missing key leaves the field null, and the
     * getters below then read null as false.
     */
    public Extras(JavaJson jsonObject) {
        hasPopup = jsonObject.get("hasPopup").asString();
        popupText = jsonObject.get("popupText").asString();
        popupUrl = jsonObject.get("popupUrl").asString();

        forceLogout = jsonObject.get("forceLogout").asString();
        forceLogoutText = jsonObject.get("forceLogoutText").asString();
        forceLogoutUrl = jsonObject.get("forceLogoutUrl").asString();

        blockLogin = jsonObject.get("blockLogin").asString();
        blockLoginText = jsonObject.get("blockLoginText").asString();
        blockLoginUrl = jsonObject.get("blockLoginUrl").asString();
    }

    /**
     * JavaJson turns an integer 1 into "1", which counts as true. A double 1.0 becomes "1.0" and a
     * boolean true becomes "true", and both count as false.
     */
    public boolean hasPopup() {
        return "1".equals(hasPopup);
    }

    public boolean shouldForceLogout() {
        return "1".equals(forceLogout);
    }

    public boolean shouldBlockLogin() {
        return "1".equals(blockLogin);
    }
}
