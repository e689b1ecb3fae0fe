// Stand-in for the app's backend server: the in-memory data it works on, seeded from a JSON
// data file (stubs/standin/data.json by default), and the JSON shapes Backend's models read.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Everything the stand-in knows: users, places, events, trips, posts, comments, ticks and
 * connections. Loaded from the data file and changed only by the backend methods. Callers hold
 * the store's lock (BackendServer serialises every request on it).
 */
public class Store {
    /** Post creation times are UTC "yyyy-MM-dd HH:mm:ss", as Post reads them. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static class Like {
        String likeId;
        String name;
    }

    public static class Album {
        String id;
        String name;
        List<String> photos = new ArrayList<>();
    }

    public static class User {
        String id;
        String facebookToken;
        String firstName;
        String lastName = "";
        String gender = "";
        String dateOfBirth;
        String hometownPlaceId;
        String bio = "";
        String work = "";
        String education = "";
        List<String> photos = new ArrayList<>();
        List<String> friends = new ArrayList<>();
        List<Like> likes = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        boolean verified;
        int countriesVisited;
        String lastActive;
        String localMatches = "yes";
        String localTargetGender = "both";
        int localTargetMinimumAge = 18;
        int localTargetMaximumAge = 99;
        Map<String, String> notifications = new HashMap<>();
        List<Album> albums = new ArrayList<>();
        List<String> taggedPhotos = new ArrayList<>();
        boolean hasPopup;
        String popupText;
        String popupUrl;
        boolean forceLogout;
        String forceLogoutText;
        String forceLogoutUrl;
        boolean blockLogin;
        String blockLoginText;
        String blockLoginUrl;
    }

    public static class Place {
        String id;
        String name;
        String address = "";
        double lat;
        double lon;
        String photo;
    }

    public static class Event {
        String id;
        String name;
        String placeId;
        String startDate;
        String endDate;
        String photo;
    }

    public static class Trip {
        String id;
        String userId;
        String placeId;
        String eventId = "";
        String startDate;
        String endDate;
        String purpose = "fun";
        String targetType = "both";
        String targetGender = "both";
        int minimumAge = 18;
        int maximumAge = 99;
    }

    public static class Post {
        String id;
        String userId;
        String body;
        String parentId = "";
        String placeId = "";
        double lat;
        double lon;
        String created;
        /** userId → "up" or "down". */
        Map<String, String> votes = new HashMap<>();
    }

    public static class PlaceComment {
        String placeId;
        String userId;
        String comment;
    }

    /** One user's tick or cross of another for one of their trips ("" for a hometown match). */
    public static class Tick {
        String userId;
        String tripId = "";
        String otherUserId;
        String otherTripId = "";
        String type = "";
        boolean cross;
    }

    /** Two users who ticked each other; side a and side b each keep their trip and match type. */
    public static class Connection {
        String userA;
        String tripA = "";
        String typeA = "";
        String userB;
        String tripB = "";
        String typeB = "";
        String conversationId;
        String overlapStartDate;
        String overlapEndDate;
    }

    /** The data file's shape; lists keep the file's order. */
    public static class Data {
        List<User> users = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        List<Trip> trips = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<PlaceComment> placeComments = new ArrayList<>();
        List<Tick> ticks = new ArrayList<>();
        List<Connection> connections = new ArrayList<>();
        /** Every tag a profile can carry. */
        List<String> tags = new ArrayList<>();
        /** Image name → colour ("#rrggbb"); served as a generated PNG at /images/name. */
        Map<String, String> images = new LinkedHashMap<>();
        int graphPageSize = 25;
    }

    final Data data;
    /** The server's own address, for the URLs of images and pictures. */
    final String baseUrl;
    /** User token → user id, one per login. */
    final Map<String, String> tokens = new HashMap<>();
    /** Uploaded pictures by file name, served at /pictures/name. */
    final Map<String, byte[]> pictures = new HashMap<>();
    /** Epoch seconds of each user's last call; seeded from the data's lastActive (UTC). */
    final Map<String, Long> lastActive = new HashMap<>();
    /** Generated images by name. */
    private final Map<String, byte[]> images = new HashMap<>();
    /** Every id in the data and every id handed out, so a deleted object's id is never reused. */
    private final Set<String> issued = new HashSet<>();
    private int nextId = 1;

    Store(String json, String baseUrl) {
        this.data = new Gson().fromJson(json, Data.class);
        this.baseUrl = baseUrl;
        for (Trip t : data.trips) issued.add(t.id);
        for (Post p : data.posts) issued.add(p.id);
        for (User u : data.users) {
            issued.add(u.id);
            if (u.lastActive != null) {
                lastActive.put(u.id, LocalDateTime.parse(u.lastActive, DATE_TIME).toEpochSecond(ZoneOffset.UTC));
            }
        }
    }

    /** A fresh id with the given prefix that no object of the data uses or used. */
    String newId(String prefix) {
        while (true) {
            String id = prefix + (nextId++);
            if (issued.add(id)) return id;
        }
    }

    User user(String id) {
        for (User u : data.users) if (u.id.equals(id)) return u;
        return null;
    }

    User userByFacebookToken(String token) {
        for (User u : data.users) if (u.facebookToken.equals(token)) return u;
        return null;
    }

    Place place(String id) {
        for (Place p : data.places) if (p.id.equals(id)) return p;
        return null;
    }

    Event event(String id) {
        for (Event e : data.events) if (e.id.equals(id)) return e;
        return null;
    }

    Trip trip(String id) {
        for (Trip t : data.trips) if (t.id.equals(id)) return t;
        return null;
    }

    Post post(String id) {
        for (Post p : data.posts) if (p.id.equals(id)) return p;
        return null;
    }

    List<Trip> tripsOf(String userId) {
        List<Trip> result = new ArrayList<>();
        for (Trip t : data.trips) if (t.userId.equals(userId)) result.add(t);
        result.sort((a, b) -> a.startDate.compareTo(b.startDate));
        return result;
    }

    /** An image name from the data becomes its URL on this server; URLs stay as they are. */
    String imageUrl(String nameOrUrl) {
        if (nameOrUrl == null || nameOrUrl.isEmpty()) return "";
        return nameOrUrl.startsWith("http") ? nameOrUrl : baseUrl + "/images/" + nameOrUrl;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The bytes behind a path of this server (/images/NAME or /pictures/NAME), or null. */
    synchronized byte[] image(String path) {
        if (path.startsWith("/pictures/")) return pictures.get(path.substring("/pictures/".length()));
        if (!path.startsWith("/images/")) return null;
        String name = path.substring("/images/".length());
        String colour = data.images.get(name);
        if (colour == null) return null;
        return images.computeIfAbsent(name, n -> solidPng(Integer.parseInt(colour.replace("#", ""), 16)));
    }

    /** A 64x64 PNG of one colour. */
    private static byte[] solidPng(int rgb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** Whole years since the date of birth, or null when the user has none. */
    static Integer age(User u) {
        if (u.dateOfBirth == null || u.dateOfBirth.isEmpty()) return null;
        return java.time.Period.between(LocalDate.parse(u.dateOfBirth), LocalDate.now()).getYears();
    }

    static String fullName(User u) {
        return (u.firstName + " " + nz(u.lastName)).trim();
    }

    String profilePhoto(User u) {
        return u.photos.isEmpty() ? "" : imageUrl(u.photos.get(0));
    }

    /** A trip's place: the event's place for a trip to an event. */
    Place placeOf(Trip t) {
        return place(t.placeId);
    }

    boolean areFriends(User a, User b) {
        return a.friends.contains(b.id) && user(b.id) != null || b.friends.contains(a.id) && user(a.id) != null;
    }

    /** Friends of both, from the friends in the data (either side naming the other counts). */
    List<User> mutualFriends(User a, User b) {
        List<User> result = new ArrayList<>();
        for (User c : data.users) {
            if (c != a && c != b && areFriends(a, c) && areFriends(b, c)) result.add(c);
        }
        return result;
    }

    /** 1 for friends, 2 for friends of friends, 3 otherwise. */
    int degree(User a, User b) {
        if (areFriends(a, b)) return 1;
        return mutualFriends(a, b).isEmpty() ? 3 : 2;
    }

    List<Like> sharedLikes(User a, User b) {
        List<Like> result = new ArrayList<>();
        for (Like la : a.likes) {
            for (Like lb : b.likes) if (la.likeId.equals(lb.likeId)) result.add(la);
        }
        return result;
    }

    List<Connection> connectionsBetween(String a, String b) {
        List<Connection> result = new ArrayList<>();
        for (Connection c : data.connections) {
            if (c.userA.equals(a) && c.userB.equals(b) || c.userA.equals(b) && c.userB.equals(a)) result.add(c);
        }
        return result;
    }

    // ---- JSON shapes (groupC.md B.3) ----

    /** SMALL_PROFILE: what lists of people carry. */
    JsonObject smallProfile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("firstName", u.firstName);
        o.addProperty("profilePictureUrl", profilePhoto(u));
        return o;
    }

    JsonArray smallProfiles(List<User> users) {
        JsonArray a = new JsonArray();
        for (User u : users) a.add(smallProfile(u));
        return a;
    }

    JsonArray photos(User u) {
        JsonArray a = new JsonArray();
        for (String p : u.photos) a.add(imageUrl(p));
        return a;
    }

    /** TRIP_MAP_DATA for one trip. */
    JsonObject tripMapData(Trip t) {
        Place p = placeOf(t);
        JsonObject o = new JsonObject();
        o.addProperty("name", destinationName(t));
        o.addProperty("source", "trip");
        o.addProperty("lat", p == null ? 0 : p.lat);
        o.addProperty("lon", p == null ? 0 : p.lon);
        o.addProperty("tripStartDate", t.startDate);
        o.addProperty("tripEndDate", t.endDate);
        return o;
    }

    /** mapData: the user's trips (always an array) and hometown pins. */
    JsonObject mapData(User u) {
        JsonObject o = new JsonObject();
        JsonArray trips = new JsonArray();
        for (Trip t : tripsOf(u.id)) trips.add(tripMapData(t));
        o.add("trips", trips);
        JsonObject home = new JsonObject();
        Place h = place(u.hometownPlaceId);
        if (h != null) {
            home.addProperty("name", h.name);
            home.addProperty("source", "hometown");
            home.addProperty("lat", h.lat);
            home.addProperty("lon", h.lon);
        }
        o.add("hometown", home);
        return o;
    }

    String destinationName(Trip t) {
        Event e = event(t.eventId);
        if (e != null) return e.name;
        Place p = placeOf(t);
        return p == null ? "" : p.name;
    }

    String destinationPhoto(Trip t) {
        Event e = event(t.eventId);
        if (e != null) return imageUrl(e.photo);
        Place p = placeOf(t);
        return p == null ? "" : imageUrl(p.photo);
    }

    /** Tags as USER and PROFILE read them: every known tag → whether the user has it. */
    JsonObject tagMap(User u) {
        JsonObject o = new JsonObject();
        for (String tag : data.tags) o.addProperty(tag, u.tags.contains(tag));
        return o;
    }

    /** The fields USER and PROFILE share. */
    private void addPersonFields(JsonObject o, User u) {
        Place h = place(u.hometownPlaceId);
        Integer age = age(u);
        o.addProperty("userId", u.id);
        // parseId stays empty: chat participant ids are the backend user ids.
        o.addProperty("parseId", "");
        o.addProperty("profilePhotoUrl", profilePhoto(u));
        o.add("photos", photos(u));
        o.addProperty("age", age == null ? "" : String.valueOf(age));
        o.addProperty("bio", u.bio);
        o.addProperty("work", u.work);
        o.addProperty("education", u.education);
        o.addProperty("countriesVisited", u.countriesVisited);
        o.addProperty("verified", u.verified);
        o.add("tags", tagMap(u));
        o.addProperty("hometownName", h == null ? "" : h.name);
        o.addProperty("hometownAddress", h == null ? "" : h.address);
        o.addProperty("hometownPhotoUrl", h == null ? null : imageUrl(h.photo));
        o.add("mapData", mapData(u));
    }

    /** PROFILE of u as seen by viewer: degree, mutual friends, shared likes and any connection. */
    JsonObject profile(User u, User viewer) {
        JsonObject o = new JsonObject();
        addPersonFields(o, u);
        o.addProperty("name", fullName(u));
        o.addProperty("gender", u.gender);
        o.addProperty("lastActive", lastActive.getOrDefault(u.id, 0L));
        // one's own profile has no mutual friends or shared likes
        List<User> via = u == viewer ? new ArrayList<>() : mutualFriends(viewer, u);
        List<Like> likes = u == viewer ? new ArrayList<>() : sharedLikes(viewer, u);
        addRelationFields(o, u, viewer, via, likes);
        List<Connection> cs = connectionsBetween(viewer.id, u.id);
        o.addProperty("hasConnection", !cs.isEmpty());
        if (!cs.isEmpty()) {
            JsonObject c = connection(cs.get(0), viewer.id);
            for (String key : new String[]{"overlapStartDate", "overlapEndDate", "type", "purpose", "placeName"}) {
                o.add(key, c.get(key));
            }
        }
        return o;
    }

    /** degree, connection text, via, sharedLikes and their text, as PROFILE and MATCH carry them. */
    void addRelationFields(JsonObject o, User u, User viewer, List<User> via, List<Like> likes) {
        int degree = u == viewer ? 0 : degree(viewer, u);
        o.addProperty("degree", degree);
        o.addProperty("connection", degree == 1 ? "Friends on Facebook"
                : via.isEmpty() ? "" : via.size() + (via.size() == 1 ? " mutual friend" : " mutual friends"));
        o.add("via", smallProfiles(via));
        JsonArray likesJson = new JsonArray();
        for (Like l : likes) {
            JsonObject lj = new JsonObject();
            lj.addProperty("likeId", l.likeId);
            lj.addProperty("name", l.name);
            likesJson.add(lj);
        }
        o.add("sharedLikes", likesJson);
        o.addProperty("sharedLikesText", likes.isEmpty() ? "" : likes.size() + (likes.size() == 1 ? " shared like" : " shared likes"));
    }

    /** USER and own PROFILE in one object, as userLogin and the user updates answer it. */
    JsonObject currentUser(User u) {
        JsonObject o = profile(u, u);
        o.addProperty("firstname", u.firstName);
        o.addProperty("lastname", u.lastName);
        o.addProperty("hometownPlaceId", place(u.hometownPlaceId) == null ? null : u.hometownPlaceId);
        o.addProperty("missingHometown", place(u.hometownPlaceId) == null);
        o.addProperty("missingDateOfBirth", age(u) == null);
        o.addProperty("localMatches", u.localMatches);
        o.addProperty("localTargetGender", u.localTargetGender);
        o.addProperty("localTargetMinimumAge", u.localTargetMinimumAge);
        o.addProperty("localTargetMaximumAge", u.localTargetMaximumAge);
        for (String key : new String[]{"newMessageNotification", "tickNotification", "friendNotification",
                "peopleToReviewNotification", "tripReminderNotification"}) {
            o.addProperty(key, u.notifications.getOrDefault(key, "1"));
        }
        List<User> hometownConnections = new ArrayList<>();
        for (Connection c : data.connections) {
            if (c.userA.equals(u.id) && c.tripA.isEmpty()) hometownConnections.add(user(c.userB));
            if (c.userB.equals(u.id) && c.tripB.isEmpty()) hometownConnections.add(user(c.userA));
        }
        o.add("hometownConnections", smallProfiles(hometownConnections));
        return o;
    }

    /** CONNECTION as the given side sees it. */
    JsonObject connection(Connection c, String viewerId) {
        boolean a = c.userA.equals(viewerId);
        String myTrip = a ? c.tripA : c.tripB;
        String otherTrip = a ? c.tripB : c.tripA;
        User other = user(a ? c.userB : c.userA);
        // the destination is the viewer's trip, or the other's when the viewer is the local
        Trip trip = trip(myTrip.isEmpty() ? otherTrip : myTrip);
        JsonObject o = new JsonObject();
        o.addProperty("type", a ? c.typeA : c.typeB);
        o.addProperty("tripId", myTrip);
        o.addProperty("other_tripID", otherTrip);
        o.addProperty("otherUserId", other.id);
        o.addProperty("otherUserParseId", "");
        o.addProperty("otherUserName", other.firstName);
        o.addProperty("otherUserPhoto", profilePhoto(other));
        o.addProperty("otherUserGender", other.gender);
        o.addProperty("placeName", trip == null ? "" : destinationName(trip));
        o.addProperty("placePhotoUrl", trip == null ? "" : destinationPhoto(trip));
        o.addProperty("purpose", myTrip.isEmpty() || otherTrip.isEmpty() ? "local" : trip == null ? "fun" : trip.purpose);
        o.addProperty("overlapStartDate", c.overlapStartDate);
        o.addProperty("overlapEndDate", c.overlapEndDate);
        o.addProperty("layerConversationId", c.conversationId);
        return o;
    }

    /** POST as the viewer sees it: the score of all votes, the viewer's own vote, the reply count. */
    JsonObject post(Post p, String viewerId) {
        User author = user(p.userId);
        int score = 0;
        for (String v : p.votes.values()) score += "up".equals(v) ? 1 : "down".equals(v) ? -1 : 0;
        int comments = 0;
        for (Post c : data.posts) if (p.id.equals(c.parentId)) comments++;
        JsonObject o = new JsonObject();
        o.addProperty("postId", p.id);
        o.addProperty("body", p.body);
        o.addProperty("comments", comments);
        o.addProperty("votes", score);
        o.addProperty("created", p.created);
        o.addProperty("parentId", p.parentId);
        o.addProperty("userId", p.userId);
        o.addProperty("name", author == null ? "" : author.firstName);
        o.addProperty("profilePictureUrl", author == null ? "" : profilePhoto(author));
        o.addProperty("vote", p.votes.getOrDefault(viewerId, "none"));
        o.addProperty("placeId", p.placeId);
        o.addProperty("lat", p.lat);
        o.addProperty("lon", p.lon);
        return o;
    }
}
