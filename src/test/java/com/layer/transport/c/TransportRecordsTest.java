/*
 * Checks the transport records by assertions alone: a request built from client headers is read
 * back as a header map, and event and stream records are copied and compared as their id fields
 * change. Each test builds its own objects, so no state is shared between tests.
 */
package com.layer.transport.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.a.a.s;
import com.layer.transport.thrift.sync.Event;
import com.layer.transport.thrift.sync.Stream;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/** The chat transport records: client headers, and the event and stream records' local ids. */
public class TransportRecordsTest {

    @Test
    public void clientHeadersAreAllPutOnTheRequestWithEmptyForNull() {
        UUID appId = UUID.randomUUID();
        // The third constructor argument is null, and the test expects its header,
        // LAYER-SDK-VERSION, to be present as an empty string rather than left out.
        s request = new a_2(appId, "device-1", null, "agent/1").a(new s.a_2()).build();

        Map<String, String> headers = request.headers();
        assertEquals(appId.toString(), headers.get("LAYER-APP-ID"));
        assertEquals("device-1", headers.get("LAYER-DEVICE-ID"));
        assertEquals("7", headers.get("LAYER-PROTOCOL-VERSION"));
        assertEquals("", headers.get("LAYER-SDK-VERSION"));
        assertEquals("agent/1", headers.get("User-Agent"));
        // Exactly five headers are expected, so any extra header on the request fails the test.
        assertEquals(5, headers.size());
    }

    @Test
    public void eventRecordKeepsClientIdAndComparesLocalIds() {
        UUID clientId = UUID.randomUUID();
        c_2 event = new c_2();
        assertNull(event.d());
        event.b(clientId);
        assertEquals(clientId, event.d());

        c_2 copy = new c_2((Event) event);
        assertEquals(clientId, copy.d());
        assertNull(copy.a());
        assertEquals(event, copy);

        copy.a(5L);
        assertNotEquals(event, copy);
        event.a(5L);
        event.a(UUID.randomUUID());
        // Both records now hold 5L, but only the original is also given a random UUID through a,
        // and the pair is expected to stay unequal.
        assertNotEquals(event, copy);

        event.b((UUID) null);
        assertNull(event.d());
    }

    @Test
    public void streamRecordKeepsClientIdAndIgnoresSyncedBounds() {
        UUID clientId = UUID.randomUUID();
        g stream = new g();
        stream.a(clientId);
        stream.a(3L);
        assertEquals(clientId, stream.f());
        assertNull(stream.b());

        g copy = new g((Stream) stream);
        assertEquals(clientId, copy.f());
        assertNull(copy.a());
        assertNotEquals(stream, copy);

        copy.a(3L);
        copy.a(Integer.valueOf(1));
        copy.b(Integer.valueOf(9));
        // Equality and equal hash codes are expected once the long values match, even though only
        // the copy was given the two Integer values.
        assertEquals(stream, copy);
        assertEquals(stream.hashCode(), copy.hashCode());
    }
}
