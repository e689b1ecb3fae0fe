// Stand-in for the app's backend server: matching, ticks and connections, people, posts,
// place comments and trending (the methods BackendServer dispatches to).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer.Method;
import standin.BackendServer.Reply;
import standin.BackendServer.Request;

/** Backend methods of matching, connections, people, posts, place comments and trending. */
class MatchMethods {
    private final Store store;
    private final ChatService chat;

    /** A person to review: their trip (null for a local), the asker's trip (null for a hometown match). */
    static class Candidate {
        Store.User user;
        Store.Trip myTrip;
        Store.Trip theirTrip;
        String type;
        String overlapStart;
        String overlapEnd;
        String purpose;
        String placeName;
    }

    MatchMethods(Store store, ChatService chat) {
        this.store = store;
        this.chat = chat;
    }

    void register(Map<String, Method> methods) {
        methods.put("getMatchForTrip", this::getMatchForTrip);
        methods.put("getHometownMatch", this::getHometownMatch);
        methods.put("getSpecificMatch", this::getSpecificMatch);
        methods.put("tickMatch", r -> tickOrCross(r, false));
        methods.put("crossMatch", r -> tickOrCross(r, true));
        methods.put("getSpecificConnection", this::getSpecificConnection);
        methods.put("disconnectUser", this::disconnectUser);
        methods.put("getLayerProfiles", this::getLayerProfiles);
        methods.put("getFriendsWhoHaveVisitedPlace", r -> friends(r, false));
        methods.put("getFriendsWhoAreLocalsInPlace", r -> friends(r, true));
        methods.put("addPost", this::addPost);
        methods.put("getPosts", this::getPosts);
        methods.put("votePost", this::votePost);
        methods.put("deletePost", this::deletePost);
        methods.put("addPlaceComment", this::addPlaceComment);
        methods.put("getPlaceComments", this::getPlaceComments);
        methods.put("getTrending", this::getTrending);
    }

    // ---- matching ----

    /**
     * The people who fit the asker's trip, in data order: travellers (target type triprs or both)
     * with a trip to the same place or event whose dates overlap and who accept travellers, and
     * locals (locals or both) whose hometown is the trip's place and who accept local matches;
     * within the trip's target gender and ages; not excluded, not already ticked, crossed or
     * connected for this trip.
     */
    List<Candidate> tripCandidates(Store.User asker, Store.Trip trip, List<String> excludes) {
        List<Candidate> result = new ArrayList<>();
        for (Store.User v : store.data.users) {
            if (v == asker || excludes.contains(v.id) || reviewed(asker.id, trip.id, v.id)
                    || !fits(v, trip.targetGender, trip.minimumAge, trip.maximumAge)) continue;
            Candidate c = null;
            if (!"locals".equals(trip.targetType)) {
                for (Store.Trip t2 : store.tripsOf(v.id)) {
                    boolean samePlace = !Store.nz(trip.eventId).isEmpty() ? trip.eventId.equals(t2.eventId) : trip.placeId.equals(t2.placeId);
                    if (samePlace && overlap(trip, t2) && !"locals".equals(t2.targetType)) {
                        c = candidate(v, trip, t2);
                        break;
                    }
                }
            }
            if (c == null && !"triprs".equals(trip.targetType) && trip.placeId.equals(v.hometownPlaceId)
                    && "yes".equals(v.localMatches)) {
                c = candidate(v, trip, null);
            }
            if (c != null) result.add(c);
        }
        return result;
    }

    /**
     * Travellers to the asker's hometown whose trips have not ended and accept locals, filtered
     * by the asker's local settings (localMatches, localTargetGender, ages).
     */
    List<Candidate> hometownCandidates(Store.User asker, List<String> excludes) {
        List<Candidate> result = new ArrayList<>();
        if (store.place(asker.hometownPlaceId) == null || !"yes".equals(asker.localMatches)) return result;
        for (Store.User v : store.data.users) {
            if (v == asker || excludes.contains(v.id) || reviewed(asker.id, "", v.id)
                    || !fits(v, asker.localTargetGender, asker.localTargetMinimumAge, asker.localTargetMaximumAge)) continue;
            for (Store.Trip t2 : store.tripsOf(v.id)) {
                if (t2.placeId.equals(asker.hometownPlaceId) && !"triprs".equals(t2.targetType)
                        && !LocalDate.parse(t2.endDate).isBefore(LocalDate.now())) {
                    result.add(candidate(v, null, t2));
                    break;
                }
            }
        }
        return result;
    }

    /** Whether the asker already ticked or crossed v for that trip, or is connected with v through it. */
    private boolean reviewed(String askerId, String tripId, String otherId) {
        for (Store.Tick t : store.data.ticks) {
            if (t.userId.equals(askerId) && t.tripId.equals(tripId) && t.otherUserId.equals(otherId)) return true;
        }
        for (Store.Connection c : store.connectionsBetween(askerId, otherId)) {
            if ((c.userA.equals(askerId) ? c.tripA : c.tripB).equals(tripId)) return true;
        }
        return false;
    }

    private static boolean fits(Store.User v, String gender, int minimumAge, int maximumAge) {
        Integer age = Store.age(v);
        return ("male".equals(gender) || "female".equals(gender) ? gender.equals(v.gender) : true)
                && age != null && age >= minimumAge && (maximumAge <= 0 || age <= maximumAge);
    }

    private static boolean overlap(Store.Trip a, Store.Trip b) {
        return a.startDate.compareTo(b.endDate) <= 0 && b.startDate.compareTo(a.endDate) <= 0;
    }

    /** The match of v: traveller (both trips), local (no trip of theirs) or hometown (no trip of mine). */
    private Candidate candidate(Store.User v, Store.Trip mine, Store.Trip theirs) {
        Candidate c = new Candidate();
        c.user = v;
        c.myTrip = mine;
        c.theirTrip = theirs;
        if (mine != null && theirs != null) {
            c.type = "tripr";
            c.overlapStart = mine.startDate.compareTo(theirs.startDate) > 0 ? mine.startDate : theirs.startDate;
            c.overlapEnd = mine.endDate.compareTo(theirs.endDate) < 0 ? mine.endDate : theirs.endDate;
            c.purpose = theirs.purpose;
        } else if (theirs == null) {
            c.type = "local";
            c.overlapStart = mine.startDate;
            c.overlapEnd = mine.endDate;
            c.purpose = "local";
        } else {
            c.type = "hometown";
            c.overlapStart = theirs.startDate;
            c.overlapEnd = theirs.endDate;
            c.purpose = theirs.purpose;
        }
        c.placeName = store.destinationName(mine != null ? mine : theirs);
        return c;
    }

    /** MATCH as the asker sees the candidate. */
    private JsonObject matchJson(Store.User asker, Candidate c) {
        Store.User v = c.user;
        Store.Place h = store.place(v.hometownPlaceId);
        Integer age = Store.age(v);
        JsonObject o = new JsonObject();
        o.addProperty("userID", v.id);
        o.addProperty("tripID", c.myTrip == null ? "" : c.myTrip.id);
        o.addProperty("other_tripID", c.theirTrip == null ? "" : c.theirTrip.id);
        o.addProperty("parseID", "");
        o.addProperty("profilePictureUrl", store.profilePhoto(v));
        o.add("photos", store.photos(v));
        o.addProperty("hometownPhotoUrl", h == null ? "" : store.imageUrl(h.photo));
        o.addProperty("name", Store.fullName(v));
        o.addProperty("age", age == null ? "" : String.valueOf(age));
        o.addProperty("hometownAddress", h == null ? "" : h.address);
        o.addProperty("overlapStartDate", c.overlapStart);
        o.addProperty("overlapEndDate", c.overlapEnd);
        o.addProperty("type", c.type);
        o.addProperty("lastActive", store.lastActive.getOrDefault(v.id, 0L));
        o.addProperty("verified", v.verified);
        o.addProperty("purpose", c.purpose);
        o.addProperty("placeName", c.placeName);
        o.addProperty("countriesVisited", v.countriesVisited);
        o.addProperty("work", v.work);
        o.addProperty("education", v.education);
        o.addProperty("bio", v.bio);
        JsonArray tags = new JsonArray();
        for (String tag : v.tags) tags.add(tag);
        o.add("tags", tags);
        store.addRelationFields(o, v, asker, store.mutualFriends(asker, v), store.sharedLikes(asker, v));
        o.add("mapData", store.mapData(v));
        return o;
    }

    /** tripId, excludes ("a,b,"): the next person for the trip, status 2 when none is left. */
    private Reply getMatchForTrip(Request r) {
        Store.Trip t = store.trip(r.p("tripId"));
        if (t == null || !t.userId.equals(r.user.id)) return Reply.error("no trip " + r.p("tripId"));
        List<Candidate> cs = tripCandidates(r.user, t, AccountMethods.split(r.p("excludes")));
        return cs.isEmpty() ? Reply.empty() : Reply.ok(matchJson(r.user, cs.get(0)));
    }

    private Reply getHometownMatch(Request r) {
        List<Candidate> cs = hometownCandidates(r.user, AccountMethods.split(r.p("excludes")));
        return cs.isEmpty() ? Reply.empty() : Reply.ok(matchJson(r.user, cs.get(0)));
    }

    /** tripId ("" for hometown), matchId, other_tripId ("" for a local): that match, status 2 when unknown. */
    private Reply getSpecificMatch(Request r) {
        Candidate c = specific(r.user, r.p("tripId"), r.p("matchId"), r.p("other_tripId"));
        return c == null ? Reply.empty() : Reply.ok(matchJson(r.user, c));
    }

    private Candidate specific(Store.User asker, String tripId, String matchId, String otherTripId) {
        Store.User v = store.user(matchId);
        Store.Trip mine = store.trip(tripId);
        Store.Trip theirs = store.trip(otherTripId);
        if (v == null || v == asker || mine == null && theirs == null
                || mine != null && !mine.userId.equals(asker.id) || theirs != null && !theirs.userId.equals(v.id)
                || mine == null && !tripId.isEmpty() || theirs == null && !otherTripId.isEmpty()) return null;
        return candidate(v, mine, theirs);
    }

    /**
     * matchid, tripid, other_tripid, type: records a tick (or a cross). A tick the other has
     * already answered with theirs makes a connection, with a new chat conversation of the two.
     */
    private Reply tickOrCross(Request r, boolean cross) {
        String other = r.p("matchid");
        Candidate c = specific(r.user, r.p("tripid"), other, r.p("other_tripid"));
        if (c == null) return Reply.error("no such match");
        store.data.ticks.removeIf(t -> t.userId.equals(r.user.id) && t.tripId.equals(r.p("tripid")) && t.otherUserId.equals(other));
        Store.Tick tick = new Store.Tick();
        tick.userId = r.user.id;
        tick.tripId = r.p("tripid");
        tick.otherUserId = other;
        tick.otherTripId = r.p("other_tripid");
        tick.type = r.p("type").isEmpty() ? c.type : r.p("type");
        tick.cross = cross;
        store.data.ticks.add(tick);
        JsonObject content = new JsonObject();
        content.addProperty("newConnection", "no");
        if (cross) return Reply.ok(content);
        for (Store.Tick back : store.data.ticks) {
            if (!back.cross && back.userId.equals(other) && back.otherUserId.equals(r.user.id)
                    && back.tripId.equals(tick.otherTripId) && back.otherTripId.equals(tick.tripId)) {
                if (findConnection(r.user.id, tick.tripId, other, tick.otherTripId) != null) break;
                Store.Connection conn = new Store.Connection();
                conn.userA = r.user.id;
                conn.tripA = tick.tripId;
                conn.typeA = tick.type;
                conn.userB = other;
                conn.tripB = tick.otherTripId;
                conn.typeB = back.type;
                conn.overlapStartDate = c.overlapStart;
                conn.overlapEndDate = c.overlapEnd;
                conn.conversationId = chat.createConversation(List.of(r.user.id, other));
                store.data.connections.add(conn);
                content = store.connection(conn, r.user.id);
                content.addProperty("newConnection", "yes");
                break;
            }
        }
        return Reply.ok(content);
    }

    private Store.Connection findConnection(String me, String myTrip, String other, String otherTrip) {
        for (Store.Connection c : store.connectionsBetween(me, other)) {
            boolean a = c.userA.equals(me);
            if ((a ? c.tripA : c.tripB).equals(myTrip) && (a ? c.tripB : c.tripA).equals(otherTrip)) return c;
        }
        return null;
    }

    /** tripId, matchId, other_tripId: that connection, else any with that user; status 2 when none. */
    private Reply getSpecificConnection(Request r) {
        Store.Connection c = findConnection(r.user.id, r.p("tripId"), r.p("matchId"), r.p("other_tripId"));
        List<Store.Connection> all = store.connectionsBetween(r.user.id, r.p("matchId"));
        if (c == null && !all.isEmpty()) c = all.get(0);
        return c == null ? Reply.empty() : Reply.ok(store.connection(c, r.user.id));
    }

    /** userId: removes every connection between the two. */
    private Reply disconnectUser(Request r) {
        store.data.connections.removeAll(store.connectionsBetween(r.user.id, r.p("userId")));
        return Reply.ok(null);
    }

    // ---- people ----

    /** userIds ("a,b,", chat participant ids = user ids): TRIPR_USER of each known one. */
    private Reply getLayerProfiles(Request r) {
        JsonArray result = new JsonArray();
        for (String id : AccountMethods.split(r.p("userIds"))) {
            Store.User u = store.user(id);
            if (u == null) continue;
            List<Store.Connection> cs = store.connectionsBetween(r.user.id, id);
            Store.Place h = store.place(u.hometownPlaceId);
            JsonObject o = new JsonObject();
            o.addProperty("userId", u.id);
            o.addProperty("parseId", "");
            o.addProperty("firstName", u.firstName);
            o.addProperty("placeName", !cs.isEmpty() ? store.connection(cs.get(0), r.user.id).get("placeName").getAsString()
                    : h == null ? "" : h.name);
            o.addProperty("profilePictureUrl", store.profilePhoto(u));
            result.add(o);
        }
        return Reply.ok(result);
    }

    /** placeId: the asker's friends with a trip there, or whose hometown it is. */
    private Reply friends(Request r, boolean locals) {
        String placeId = r.p("placeId");
        List<Store.User> result = new ArrayList<>();
        for (Store.User u : store.data.users) {
            if (u == r.user || !store.areFriends(r.user, u)) continue;
            boolean there = locals ? placeId.equals(u.hometownPlaceId)
                    : store.tripsOf(u.id).stream().anyMatch(t -> t.placeId.equals(placeId));
            if (there) result.add(u);
        }
        return Reply.ok(store.smallProfiles(result));
    }

    // ---- posts and place comments ----

    /** body, optional parentPostId (a comment), placeId, lat, lon. */
    private Reply addPost(Request r) {
        if (r.p("body").trim().isEmpty()) return Reply.error("empty post");
        if (!r.p("parentPostId").isEmpty() && store.post(r.p("parentPostId")) == null) return Reply.error("no post " + r.p("parentPostId"));
        Store.Post p = new Store.Post();
        p.id = store.newId("post-");
        p.userId = r.user.id;
        p.body = r.p("body");
        p.parentId = r.p("parentPostId");
        p.placeId = r.p("placeId");
        p.lat = r.p("lat").isEmpty() ? 0 : Double.parseDouble(r.p("lat"));
        p.lon = r.p("lon").isEmpty() ? 0 : Double.parseDouble(r.p("lon"));
        p.created = LocalDateTime.now(ZoneOffset.UTC).format(Store.DATE_TIME);
        store.data.posts.add(p);
        return Reply.ok(store.post(p, r.user.id));
    }

    /**
     * resultType (mostPopular: by votes, mostRecent: by time), limit, and either parentPostId
     * (its comments) or top-level posts, optionally of one placeId. lat/lon are not used.
     */
    private Reply getPosts(Request r) {
        String parent = r.p("parentPostId");
        String placeId = r.p("placeId");
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : store.data.posts) {
            if (!p.parentId.equals(parent)) continue;
            if (parent.isEmpty() && !placeId.isEmpty() && !placeId.equals(p.placeId)) continue;
            posts.add(p);
        }
        Comparator<Store.Post> recent = Comparator.comparing((Store.Post p) -> p.created).reversed();
        if ("mostPopular".equals(r.p("resultType"))) {
            posts.sort(Comparator.comparingInt((Store.Post p) -> -store.post(p, r.user.id).get("votes").getAsInt()).thenComparing(recent));
        } else {
            posts.sort(recent);
        }
        int limit = r.p("limit").isEmpty() ? posts.size() : Integer.parseInt(r.p("limit"));
        JsonArray result = new JsonArray();
        for (Store.Post p : posts.subList(0, Math.min(limit, posts.size()))) result.add(store.post(p, r.user.id));
        return Reply.ok(result);
    }

    /** vote (up, down, none), postId: the asker's one vote on it. */
    private Reply votePost(Request r) {
        Store.Post p = store.post(r.p("postId"));
        if (p == null) return Reply.error("no post " + r.p("postId"));
        String vote = r.p("vote");
        if ("up".equals(vote) || "down".equals(vote)) p.votes.put(r.user.id, vote);
        else if ("none".equals(vote)) p.votes.remove(r.user.id);
        else return Reply.error("unknown vote " + vote);
        return Reply.ok(store.post(p, r.user.id));
    }

    /** postId: the asker's own post, with its comments. */
    private Reply deletePost(Request r) {
        Store.Post p = store.post(r.p("postId"));
        if (p == null) return Reply.error("no post " + r.p("postId"));
        if (!p.userId.equals(r.user.id)) return Reply.error("not your post");
        store.data.posts.removeIf(q -> q == p || q.parentId.equals(p.id));
        return Reply.ok(null);
    }

    /** placeID, comment. */
    private Reply addPlaceComment(Request r) {
        if (r.p("comment").trim().isEmpty()) return Reply.error("empty comment");
        Store.PlaceComment c = new Store.PlaceComment();
        c.placeId = r.p("placeID");
        c.userId = r.user.id;
        c.comment = r.p("comment");
        store.data.placeComments.add(c);
        return Reply.ok(null);
    }

    /** placeID: its comments, oldest first (the app reverses them). */
    private Reply getPlaceComments(Request r) {
        JsonArray result = new JsonArray();
        for (Store.PlaceComment c : store.data.placeComments) {
            Store.User u = store.user(c.userId);
            if (!c.placeId.equals(r.p("placeID")) || u == null) continue;
            JsonObject o = store.smallProfile(u);
            o.addProperty("comment", c.comment);
            result.add(o);
        }
        return Reply.ok(result);
    }

    // ---- trending ----

    /**
     * type (place or event), optional rangeStartDate/rangeEndDate: places or events ranked by
     * the number of trips there that overlap the range (all trips without a range).
     */
    private Reply getTrending(Request r) {
        boolean events = "event".equals(r.p("type"));
        String from = r.p("rangeStartDate");
        String to = r.p("rangeEndDate");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Trip t : store.data.trips) {
            if (!from.isEmpty() && !to.isEmpty() && (t.endDate.compareTo(from) < 0 || t.startDate.compareTo(to) > 0)) continue;
            String key = events ? Store.nz(t.eventId) : t.placeId;
            if (key.isEmpty() || (events ? store.event(key) == null : store.place(key) == null)) continue;
            counts.merge(key, 1, Integer::sum);
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort(Comparator.comparingInt((String k) -> -counts.get(k)));
        JsonArray result = new JsonArray();
        for (String key : keys) {
            Store.Event e = events ? store.event(key) : null;
            Store.Place p = store.place(events ? e.placeId : key);
            JsonObject o = new JsonObject();
            o.addProperty("position", String.valueOf(result.size() + 1));
            o.addProperty("title", events ? e.name : p.name);
            o.addProperty("subtitle", events ? (p == null ? "" : p.name) : p.address);
            o.addProperty("photo", store.imageUrl(events ? e.photo : p.photo));
            o.addProperty("placeId", p == null ? "" : p.id);
            o.addProperty("latitude", p == null ? 0 : p.lat);
            o.addProperty("longitude", p == null ? 0 : p.lon);
            o.addProperty("trips", counts.get(key));
            if (events) {
                o.addProperty("eventId", e.id);
                o.addProperty("eventStartDate", e.startDate);
                o.addProperty("eventEndDate", e.endDate);
            }
            result.add(o);
        }
        return Reply.ok(result);
    }
}
