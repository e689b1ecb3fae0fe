// Stand-in for the app's backend server: sign-in, the user and profiles, trips, places and
// events, and profile pictures (the methods BackendServer dispatches to).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.BackendServer.Method;
import standin.BackendServer.Reply;
import standin.BackendServer.Request;

/** Backend methods of accounts, profiles, trips, places and pictures. */
class AccountMethods {
    private final Store store;
    private final MatchMethods matching;

    AccountMethods(Store store, MatchMethods matching) {
        this.store = store;
        this.matching = matching;
    }

    void register(Map<String, Method> methods) {
        methods.put("userLogin", this::userLogin);
        methods.put("userLogout", this::userLogout);
        methods.put("deleteAccount", this::deleteAccount);
        methods.put("getProfile", this::getProfile);
        methods.put("updateProfile", this::updateProfile);
        methods.put("updateAccountSettings", this::updateAccountSettings);
        methods.put("updateLocalSettings", this::updateLocalSettings);
        methods.put("setDateOfBirth", this::setDateOfBirth);
        methods.put("getMapData", this::getMapData);
        methods.put("getTrips", this::getTrips);
        methods.put("getTrip", this::getTrip);
        methods.put("createTrip", r -> saveTrip(r, null));
        methods.put("editTrip", r -> saveTrip(r, r.p("tripId")));
        methods.put("deleteTrip", this::deleteTrip);
        methods.put("getAutocompleteEventPredictions", this::getAutocompleteEventPredictions);
        methods.put("getPlacePhoto", this::getPlacePhoto);
        methods.put("getEventPhoto", this::getEventPhoto);
        methods.put("uploadProfilePicture", this::uploadProfilePicture);
    }

    /** A Facebook token from the data signs that user in with a new user token. */
    private Reply userLogin(Request r) {
        Store.User u = store.userByFacebookToken(r.p("facebook_token"));
        if (!"facebook".equals(r.p("type")) || u == null) return Reply.error("unknown facebook token");
        String token = "token-" + UUID.randomUUID();
        store.tokens.put(token, u.id);
        store.lastActive.put(u.id, System.currentTimeMillis() / 1000);
        Reply reply = Reply.ok(currentUser(u));
        reply.token = token;
        return reply;
    }

    /** The current user with the count of hometown matches, by the rule getHometownMatch picks them. */
    private JsonObject currentUser(Store.User u) {
        JsonObject o = store.currentUser(u);
        o.addProperty("numberOfHometownMatches", matching.hometownCandidates(u, List.of()).size());
        return o;
    }

    /** Ends every session of the user. */
    private Reply userLogout(Request r) {
        store.tokens.values().removeIf(id -> id.equals(r.user.id));
        return Reply.ok(null);
    }

    /** Removes the user with their trips, posts, votes, comments, ticks, connections and sessions. */
    private Reply deleteAccount(Request r) {
        String id = r.user.id;
        Store.Data d = store.data;
        d.users.remove(r.user);
        for (Store.User u : d.users) u.friends.remove(id);
        d.trips.removeIf(t -> t.userId.equals(id));
        List<String> removedPosts = new ArrayList<>();
        for (Store.Post p : d.posts) if (p.userId.equals(id)) removedPosts.add(p.id);
        d.posts.removeIf(p -> removedPosts.contains(p.id) || removedPosts.contains(p.parentId));
        for (Store.Post p : d.posts) p.votes.remove(id);
        d.placeComments.removeIf(c -> c.userId.equals(id));
        d.ticks.removeIf(t -> t.userId.equals(id) || t.otherUserId.equals(id));
        d.connections.removeIf(c -> c.userA.equals(id) || c.userB.equals(id));
        store.tokens.values().removeIf(v -> v.equals(id));
        return Reply.ok(null);
    }

    /** Own profile (USER and PROFILE in one) without userId; another's PROFILE with it. */
    private Reply getProfile(Request r) {
        String userId = r.p("userId");
        if (userId.isEmpty() || userId.equals(r.user.id)) return Reply.ok(currentUser(r.user));
        Store.User other = store.user(userId);
        if (other == null) return Reply.error("no user " + userId);
        return Reply.ok(store.profile(other, r.user));
    }

    /** bio ("%0a" for newlines), photoUrls ("u1,u2") and tags (the enabled ones, "a,b"). */
    private Reply updateProfile(Request r) {
        Store.User u = r.user;
        if (r.params.containsKey("bio")) u.bio = r.p("bio").replace("%0a", "\n");
        if (r.params.containsKey("photoUrls")) u.photos = split(r.p("photoUrls"));
        if (r.params.containsKey("tags")) u.tags = split(r.p("tags"));
        return Reply.ok(currentUser(u));
    }

    private Reply updateAccountSettings(Request r) {
        for (String key : new String[]{"newMessageNotification", "peopleToReviewNotification",
                "tripReminderNotification", "tickNotification", "friendNotification"}) {
            if (r.params.containsKey(key)) r.user.notifications.put(key, "1".equals(r.p(key)) ? "1" : "0");
        }
        return Reply.ok(currentUser(r.user));
    }

    /** hometownPlaceId (a place of the data), minimumAge, maximumAge, localMatches, localTargetGender. */
    private Reply updateLocalSettings(Request r) {
        Store.User u = r.user;
        if (r.params.containsKey("hometownPlaceId")) {
            if (store.place(r.p("hometownPlaceId")) == null) return Reply.error("unknown place " + r.p("hometownPlaceId"));
            u.hometownPlaceId = r.p("hometownPlaceId");
        }
        if (r.params.containsKey("minimumAge")) u.localTargetMinimumAge = Integer.parseInt(r.p("minimumAge"));
        if (r.params.containsKey("maximumAge")) u.localTargetMaximumAge = Integer.parseInt(r.p("maximumAge"));
        if (r.params.containsKey("localMatches")) u.localMatches = "yes".equals(r.p("localMatches")) ? "yes" : "no";
        if (r.params.containsKey("localTargetGender")) u.localTargetGender = r.p("localTargetGender");
        return Reply.ok(currentUser(u));
    }

    /** dateOfBirthDate as yyyy-MM-dd. */
    private Reply setDateOfBirth(Request r) {
        r.user.dateOfBirth = LocalDate.parse(r.p("dateOfBirthDate")).toString();
        return Reply.ok(currentUser(r.user));
    }

    /** Map pins of the given user, or of the caller. */
    private Reply getMapData(Request r) {
        Store.User u = r.p("userId").isEmpty() ? r.user : store.user(r.p("userId"));
        if (u == null) return Reply.error("no user " + r.p("userId"));
        return Reply.ok(store.mapData(u));
    }

    private Reply getTrips(Request r) {
        JsonArray trips = new JsonArray();
        for (Store.Trip t : store.tripsOf(r.user.id)) trips.add(tripJson(t));
        return Reply.ok(trips);
    }

    /** tripid (lower case): one of the caller's trips. */
    private Reply getTrip(Request r) {
        Store.Trip t = store.trip(r.p("tripid"));
        if (t == null || !t.userId.equals(r.user.id)) return Reply.error("no trip " + r.p("tripid"));
        return Reply.ok(tripJson(t));
    }

    /**
     * createTrip (tripId null) or editTrip: dates, target type, gender and ages, purpose, and an
     * eventId (its place becomes the trip's) or a placeId.
     */
    private Reply saveTrip(Request r, String tripId) {
        Store.Trip t;
        if (tripId == null) {
            t = new Store.Trip();
        } else {
            t = store.trip(tripId);
            if (t == null || !t.userId.equals(r.user.id)) return Reply.error("no trip " + tripId);
        }
        String placeId;
        String eventId = r.p("eventId");
        if (!eventId.isEmpty()) {
            Store.Event e = store.event(eventId);
            if (e == null) return Reply.error("no event " + eventId);
            placeId = e.placeId;
        } else {
            placeId = r.p("placeId");
            if (store.place(placeId) == null) return Reply.error("no place " + placeId);
        }
        LocalDate start = LocalDate.parse(r.p("tripStartDate"));
        LocalDate end = LocalDate.parse(r.p("tripEndDate"));
        if (end.isBefore(start)) return Reply.error("the trip ends before it starts");
        t.placeId = placeId;
        t.eventId = eventId;
        t.startDate = start.toString();
        t.endDate = end.toString();
        t.targetType = r.p("targetType");
        t.targetGender = r.p("targetGender");
        t.minimumAge = Integer.parseInt(r.p("minimumAge"));
        t.maximumAge = Integer.parseInt(r.p("maximumAge"));
        t.purpose = r.p("purpose");
        if (tripId == null) {
            t.id = store.newId("trip-");
            t.userId = r.user.id;
            store.data.trips.add(t);
        }
        return Reply.ok(tripJson(t));
    }

    /** Removes one of the caller's trips and the ticks made for it. */
    private Reply deleteTrip(Request r) {
        Store.Trip t = store.trip(r.p("tripId"));
        if (t == null || !t.userId.equals(r.user.id)) return Reply.empty();
        store.data.trips.remove(t);
        store.data.ticks.removeIf(k -> k.tripId.equals(t.id) || k.otherTripId.equals(t.id));
        return Reply.ok(null);
    }

    /** searchText ('+' for spaces): the data's events whose name or place contains it. */
    private Reply getAutocompleteEventPredictions(Request r) {
        String text = r.p("searchText").replace('+', ' ').trim().toLowerCase();
        JsonArray predictions = new JsonArray();
        for (Store.Event e : store.data.events) {
            Store.Place p = store.place(e.placeId);
            if (!text.isEmpty() && (e.name.toLowerCase().contains(text) || p != null && p.name.toLowerCase().contains(text))) {
                JsonObject o = new JsonObject();
                o.addProperty("placeId", e.placeId);
                o.addProperty("eventId", e.id);
                o.addProperty("description", e.name);
                o.addProperty("eventStartDate", e.startDate);
                o.addProperty("eventEndDate", e.endDate);
                o.addProperty("photoUrl", store.imageUrl(e.photo));
                predictions.add(o);
            }
        }
        return Reply.ok(predictions);
    }

    private Reply getPlacePhoto(Request r) {
        Store.Place p = store.place(r.p("placeId"));
        return p == null ? Reply.error("no place " + r.p("placeId")) : Reply.ok(new JsonPrimitive(store.imageUrl(p.photo)));
    }

    private Reply getEventPhoto(Request r) {
        Store.Event e = store.event(r.p("eventId"));
        return e == null ? Reply.error("no event " + r.p("eventId")) : Reply.ok(new JsonPrimitive(store.imageUrl(e.photo)));
    }

    /**
     * Stores a picture and answers {url}: the multipart field "profile-picture" (turned by the
     * optional "rotation" degrees), or the picture behind photoUrl.
     */
    private Reply uploadProfilePicture(Request r) throws Exception {
        byte[] bytes = r.file;
        if (bytes == null && r.p("photoUrl").startsWith("http")) bytes = fetch(r.p("photoUrl"));
        if (bytes == null || bytes.length == 0) return Reply.error("no picture received");
        int rotation = r.p("rotation").isEmpty() ? 0 : Integer.parseInt(r.p("rotation"));
        String name = store.newId("picture-") + ".jpg";
        store.pictures.put(name, rotation == 0 ? bytes : rotate(bytes, rotation));
        JsonObject content = new JsonObject();
        content.addProperty("url", store.baseUrl + "/pictures/" + name);
        return Reply.ok(content);
    }

    /** The bytes at a URL: this server's own images directly, others over HTTP. */
    private byte[] fetch(String url) throws Exception {
        if (url.startsWith(store.baseUrl + "/")) {
            return store.image(url.substring(store.baseUrl.length()));
        }
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The picture turned clockwise by 90, 180 or 270 degrees, as a JPEG. */
    private static byte[] rotate(byte[] bytes, int degrees) throws Exception {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) return bytes;
        int w = src.getWidth(), h = src.getHeight();
        boolean quarter = degrees == 90 || degrees == 270;
        BufferedImage dst = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int rgb = src.getRGB(x, y);
                if (degrees == 90) dst.setRGB(h - 1 - y, x, rgb);
                else if (degrees == 180) dst.setRGB(w - 1 - x, h - 1 - y, rgb);
                else if (degrees == 270) dst.setRGB(y, w - 1 - x, rgb);
                else dst.setRGB(x, y, rgb);
            }
        }
        return encode(dst, "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** TRIP: the destination from the data, the matches left to review and the connections made. */
    JsonObject tripJson(Store.Trip t) {
        Store.Place p = store.placeOf(t);
        JsonObject o = new JsonObject();
        o.addProperty("tripId", t.id);
        o.addProperty("placePhotoUrl", store.destinationPhoto(t));
        o.addProperty("placeId", t.placeId);
        o.addProperty("lat", p == null ? 0 : p.lat);
        o.addProperty("lon", p == null ? 0 : p.lon);
        o.addProperty("eventId", Store.nz(t.eventId));
        o.addProperty("name", store.destinationName(t));
        o.addProperty("address", p == null ? "" : p.address);
        o.addProperty("tripStartDate", t.startDate);
        o.addProperty("tripEndDate", t.endDate);
        o.addProperty("purpose", t.purpose);
        o.addProperty("targetGender", t.targetGender);
        o.addProperty("minimumAge", t.minimumAge);
        o.addProperty("maximumAge", t.maximumAge);
        o.addProperty("targetType", t.targetType);
        Store.User owner = store.user(t.userId);
        o.addProperty("numberOfMatches", matching.tripCandidates(owner, t, List.of()).size());
        List<Store.User> connected = new ArrayList<>();
        for (Store.Connection c : store.data.connections) {
            if (c.userA.equals(t.userId) && c.tripA.equals(t.id)) connected.add(store.user(c.userB));
            if (c.userB.equals(t.userId) && c.tripB.equals(t.id)) connected.add(store.user(c.userA));
        }
        o.add("connections", store.smallProfiles(connected));
        return o;
    }

    /** "a,b," → [a, b]. */
    static List<String> split(String list) {
        List<String> result = new ArrayList<>();
        for (String s : Arrays.asList(list.split(","))) if (!s.trim().isEmpty()) result.add(s.trim());
        return result;
    }
}
