/*
 * Checks how Backend reads reply envelopes by making calls and capturing each callback's
 * arguments, awaited with waitFor. Most tests talk to the BackendServer held in AppTestCase's
 * server field. answerWith stops that server and binds a plain HttpServer on the same port that
 * answers every request with a chosen status code and JSON body. After each test the @After method
 * stops that server and, when the stopped flag is set, starts a new BackendServer on the port, so
 * any test that stops the server must set the flag.
 */
package com.minoto.tripr.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.models.Extras;
import com.minoto.tripr.models.Match;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.BackendServer;

/** Backend's reply envelope: status 1 with extras, status 2 per method, errors, transport failures. */
public class BackendTest extends AppTestCase {

    /** What one call() answered: success, response and error. */
    private static class Answer {
        boolean success;
        Object response;
        Backend.BackendError error;
    }

    /**
     * Created on the first answerWith of a test and reused by later calls, which only swap the
     * code and body.
     */
    private HttpServer fake;
    /**
     * volatile because the HttpServer handler reads these on its own thread while the test thread
     * changes them between calls.
     */
    private volatile int fakeCode;
    private volatile String fakeBody;
    private boolean stopped;

    private static Backend backend() {
        return TriprApplication.getBackend();
    }

    private static int port() {
        String url = server.url();
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    /**
     * Envelopes the stand-in never sends: the stand-in is stopped and a server on its port
     * (Backend reads its URL once) answers every request with fakeCode and fakeBody.
     */
    private void answerWith(int code, String body) throws IOException {
        fakeCode = code;
        fakeBody = body;
        if (fake == null) {
            // The old server is stopped before binding because two servers cannot listen on the
            // same address and port.
            server.stop();
            stopped = true;
            fake = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
            fake.createContext("/", ex -> {
                // Body and code are read on every request, so a later answerWith changes the reply
                // without recreating the server.
                byte[] bytes = fakeBody.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                // The body is encoded as UTF-8 first so the length sent with the headers counts
                // bytes, not characters.
                ex.sendResponseHeaders(fakeCode, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            });
            fake.start();
        }
    }

    @After
    public void restoreStandIn() throws IOException {
        if (fake != null) {
            fake.stop(0);
        }
        if (stopped) {
            // The new server is stored back in the shared field so the next test reaches a running
            // backend on the same port.
            server = BackendServer.start(port(), null);
        }
    }

    private static Answer call(String method, HashMap<String, String> params) {
        Answer answer = new Answer();
        AtomicReference<Answer> done = new AtomicReference<>();
        // All fields are written before done is set, and the AtomicReference set and get let the
        // waiting thread see them.
        backend().call(method, params, (success, response, error) -> {
            answer.success = success;
            answer.response = response;
            answer.error = error;
            done.set(answer);
        });
        waitFor(() -> done.get() != null);
        return answer;
    }

    @Test
    public void statusOneRefreshesExtrasAndStatusTwoFollowsEachMethod() {
        signIn("fb-greta");
        // Extras come from the sign-in reply, so switching accounts replaces them: fb-greta's has
        // a popup, fb-alice's does not.
        assertTrue(backend().getExtras().hasPopup());
        assertEquals("A new version of Tripr is available.", backend().getExtras().popupText);
        signIn("fb-alice");
        assertFalse(backend().getExtras().hasPopup());
        // syncCall answers status 1 with its content
        assertEquals("event-berlin-run", backend().getEventPredictions("Berlin").get(0).eventId);

        // getMatchForTrip: status 2 is success with no match (no more people)
        List<String> reviewed = new ArrayList<>();
        AtomicReference<Answer> next = new AtomicReference<>();
        // Each pass first records the previous answer's matchId, then asks for the next match
        // excluding those ids; the loop stops on a null match or after 10 ids so it cannot run
        // forever.
        do {
            if (next.get() != null) {
                reviewed.add(((Match) next.get().response).matchId);
            }
            next.set(null);
            backend().getMatchForTrip("trip-alice-lisbon", reviewed, (success, match, error) -> {
                Answer a = new Answer();
                a.success = success;
                a.response = match;
                next.set(a);
            });
            waitFor(() -> next.get() != null);
            assertTrue(next.get().success);
        } while (next.get().response != null && reviewed.size() < 10);
        // A successful answer with a null match shows status 2 means no more matches here, not a
        // failure.
        assertNull(next.get().response);
        assertTrue(reviewed.contains("user-ben"));

        // getSpecificMatch: status 2 is a failure
        AtomicReference<String> specific = new AtomicReference<>();
        backend().getSpecificMatch(new Match("user-nobody", "trip-alice-lisbon", ""),
                (success, match, error) -> specific.set(success ? "ok" : error));
        waitFor(() -> specific.get() != null);
        // For this method status 2 fails, and the server's message becomes the error string given
        // to the callback.
        assertEquals("no match with those details found", specific.get());
    }

    @Test
    public void errorStatusCarriesItsMessage() {
        // before login every method but userLogin is refused, and syncCall gives nothing
        assertTrue(backend().getEventPredictions("Berlin").isEmpty());
        signIn("fb-alice");

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", "user-nobody");
        Answer answer = call("getProfile", params);
        assertFalse(answer.success);
        assertEquals(3, answer.error.code);
        // The description is the server's errorMessage after the prefix "status != 1,
        // errorMessage: ".
        assertEquals("status != 1, errorMessage: no user user-nobody", answer.error.description);
    }

    @Test
    public void malformedEnvelopesFail() throws IOException {
        signIn("fb-alice");
        // Kept so assertSame below can show that a reply lacking extras leaves the stored Extras
        // object in place.
        Extras extras = backend().getExtras();

        // Status 1 without an extras object gives error code 8, both for call and for
        // uploadPicture.
        answerWith(200, "{\"status\":1,\"content\":{\"url\":\"http://x/p.jpg\"}}");
        Answer answer = call("getProfile", null);
        assertEquals(8, answer.error.code);
        assertSame(extras, backend().getExtras());
        AtomicReference<Backend.BackendError> upload = new AtomicReference<>();
        backend().uploadPicture("http://x/p.jpg", (success, url, error) -> upload.set(error));
        waitFor(() -> upload.get() != null);
        assertEquals(8, upload.get().code);

        // For getTrips, status 2 is success with an empty list, not a null one.
        answerWith(200, "{\"status\":2,\"extras\":{\"hasPopup\":\"0\"}}");
        AtomicReference<Answer> trips = new AtomicReference<>();
        backend().getTrips((success, list, error) -> {
            Answer a = new Answer();
            a.success = success;
            a.response = list;
            trips.set(a);
        });
        waitFor(() -> trips.get() != null);
        assertTrue(trips.get().success);
        assertEquals(Collections.emptyList(), trips.get().response);

        // A status number outside 1 and 2 comes back as the error code itself, here 5; a reply
        // without status and an HTTP 500 both give 9.
        answerWith(200, "{\"status\":5,\"extras\":{}}");
        assertEquals(5, call("getProfile", null).error.code);
        answerWith(200, "{\"extras\":{}}");
        assertEquals(9, call("getProfile", null).error.code);
        answerWith(500, "{}");
        answer = call("getProfile", null);
        assertEquals(9, answer.error.code);
    }

    @Test
    public void profileAndMatchWithoutFlagsAgesOrMapDataAreRead() throws IOException {
        signIn("fb-alice");
        // One body answers both calls: getProfile takes user-alice from userId, and the match read
        // by getSpecificMatch gets its matchId user-ben from userID.
        answerWith(200, "{\"status\":1,\"extras\":{\"hasPopup\":\"0\"},\"content\":{\"userId\":\"user-alice\","
                + "\"userID\":\"user-ben\",\"hometownPlaceId\":\"place-paris\"}}");
        AtomicReference<String> profile = new AtomicReference<>();
        backend().getProfile((success, p, error) -> profile.set(success ? p.userId : error));
        waitFor(() -> profile.get() != null);
        assertEquals("user-alice", profile.get());
        assertEquals("user-alice", backend().getCurrentUser().userId);
        // With no birth date field in the reply, isDateOfBirthMissing still reports false.
        assertFalse(backend().isDateOfBirthMissing());

        AtomicReference<String> match = new AtomicReference<>();
        backend().getSpecificMatch(new Match("user-ben", "trip-alice-lisbon", "trip-ben-lisbon"),
                (success, m, error) -> match.set(success ? m.matchId : error));
        waitFor(() -> match.get() != null);
        assertEquals("user-ben", match.get());
    }

    @Test
    public void pictureThatCannotBeDecodedFailsItsUpload() throws IOException {
        signIn("fb-alice");
        // as on a device, a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // createTempFile makes an empty file, so only its content, not its .jpg name, makes it
        // undecodable.
        File notAPicture = File.createTempFile("notes", ".jpg");
        AtomicReference<Backend.BackendError> upload = new AtomicReference<>();
        // off the main thread, so that a decoding loop that never ends fails the wait
        Thread uploader = new Thread(() -> backend().uploadPicture(notAPicture.getPath(),
                (success, url, error) -> upload.set(error)));
        // Daemon so that a thread stuck in the upload cannot keep the JVM alive after the test
        // fails.
        uploader.setDaemon(true);
        uploader.start();
        waitFor(() -> upload.get() != null);
        // A picture that decodes to null ends in error code 87 through the callback.
        assertEquals(87, upload.get().code);
    }

    @Test
    public void unreachableServerFailsWithCode9() {
        signIn("fb-alice");
        // Nothing else binds the port after the stop, so the connection itself fails.
        server.stop();
        stopped = true;

        Answer answer = call("getTrips", null);
        assertFalse(answer.success);
        assertEquals(9, answer.error.code);
        assertNotNull(answer.error.description);
        // syncCall also returns an empty list when the server cannot be reached.
        assertTrue(backend().getEventPredictions("Berlin").isEmpty());
        // the stored session is untouched
        assertTrue(backend().isLoggedIn());
    }
}
