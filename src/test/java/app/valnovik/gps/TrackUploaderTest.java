package app.valnovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.valnovik.Host;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TrackUploader against the tracking API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackUploaderTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aSessionTheServerLostIsCreatedAgainAndADuplicateBatchCountsAsAccepted() throws Exception {
        host.configure();
        host.leaveSession("s-lost", 0, 1);
        assertTrue(TrackUploader.sync(host.app, "s-lost", false, false).ok);
        host.server.removeSession("s-lost");
        host.queuePoint("s-lost", 2);
        TrackUploader.Outcome lost = TrackUploader.sync(host.app, "s-lost", false, false);
        assertEquals("http_404", lost.error);
        assertFalse(TrackStore.loadMeta(host.app, "s-lost").created);
        assertTrue(TrackUploader.sync(host.app, "s-lost", false, false).ok);
        assertEquals("[2]", host.server.session("s-lost").points.keySet().toString());

        host.queuePoint("s-lost", 2); // already on the server: 409
        assertTrue(TrackUploader.sync(host.app, "s-lost", false, false).ok);
        assertEquals(0, TrackStore.queueSize(host.app, "s-lost"));
    }

    @Test
    public void refusalsMapToErrorsAndRetryableFlags() throws Exception {
        host.leaveSession("s-refused", 0);
        TrackUploader.configure(host.app, host.server.baseUrl(), "wrong-token");
        TrackUploader.Outcome unauthorized = TrackUploader.sync(host.app, "s-refused", false, false);
        assertEquals("unauthorized", unauthorized.error);
        assertFalse(unauthorized.retryable);
        assertEquals("unauthorized", TrackStore.loadMeta(host.app, "s-refused").lastError);

        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            TrackUploader.configure(host.app, "http://127.0.0.1:" + down.getAddress().getPort(), Host.TOKEN);
            TrackUploader.Outcome unavailable = TrackUploader.sync(host.app, "s-refused", false, false);
            assertEquals("http_503", unavailable.error);
            assertTrue(unavailable.retryable);
        } finally {
            down.stop(0);
        }
    }

    @Test
    public void nothingIsSentWithoutCredentialsOrNetwork() throws Exception {
        host.leaveSession("s-held", 0);
        assertEquals("not_signed_in", TrackUploader.sync(host.app, "s-held", true, false).error);
        host.configure();
        host.online(false);
        TrackUploader.Outcome offline = TrackUploader.sync(host.app, "s-held", true, false);
        assertEquals("network", offline.error);
        assertTrue(offline.retryable && offline.networkError);
        assertNull(host.server.session("s-held"));
        assertEquals(1, TrackStore.queueSize(host.app, "s-held"));
    }
}
