/*
 * Checks the on-site results web server that ServerManager.create builds over an EventState.
 * Before each test, startServer builds a fresh state with one class (ST), two entries and three
 * timed runs over two days, then starts a server on a port the system picks; stopServer stops it
 * after each test. The FX toolkit starts once per class with a temporary data directory. Pages are
 * fetched through get, which also requires status 200, and row cuts out one driver's table row so
 * that place and time checks apply to that driver only. The tests cover the default page, the page
 * controls sent as query parameters, stopping, and a busy port.
 */
package com.dormerix.timer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.model.EventSchema;
import com.dormerix.model.EventTypeSchema;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.FxTestSupport;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

/**
 * The on-site server over an event of two days: Ann (45.23 s) and Bob (47.5 s) drive in class ST
 * on the first day, Bob again (44.1 s) on the second.
 */
class OnSiteServerTest {
    /**
     * Static, so every test in the class shares one temporary directory, which FxTestSupport.start
     * takes as the data directory.
     */
    @TempDir
    static Path dataDir;

    private EventState state;
    private OnSiteServer server;

    @BeforeAll
    static void startFx() throws Exception {
        FxTestSupport.start(dataDir);
    }

    @BeforeEach
    void startServer() {
        // Class id 1 and event id 7 are the ids that the entries and runs below refer to through
        // compClassId and eventId.
        GetCompClassSchema street = new GetCompClassSchema().id(1L).eventId(7L).name("Street").nameShort("ST");
        state = new EventState(new UIEvent(new EventSchema().id(7L).name("Spring Sprint")
                .startDate("2025-05-03T08:00:00Z").endDate("2025-05-04T17:00:00Z").paymentOptions(new ArrayList<>())
                .type(new EventTypeSchema().name("Autocross").classes(List.of(street)).allowsCoDriver(false).runResultFormat("Run [number]"))));
        state.compClasses.add(new UICompClass(street));
        state.entries.add(new UIEventEntry(new GetEventEntrySchema().id(10L).eventId(7L).driverName("Ann Lee").compClassId(1L).vehicleNumber(12)));
        state.entries.add(new UIEventEntry(new GetEventEntrySchema().id(11L).eventId(7L).driverName("Bob Ray").compClassId(1L).vehicleNumber(7)));
        // Durations are in milliseconds: 45230 shows as "45.23s" and 47500 as "47.5s". Run 102 is
        // Bob's second run, on the second day.
        state.runResults.add(run(100L, 10L, 1, 45230, "2025-05-03T10:00:00Z"));
        state.runResults.add(run(101L, 11L, 1, 47500, "2025-05-03T10:05:00Z"));
        state.runResults.add(run(102L, 11L, 2, 44100, "2025-05-04T10:00:00Z"));

        // Port "0" lets the system pick a free port, and getPort then gives the real one. The
        // property outlives each test, and createGivesNullWhenThePortIsTaken sets it to a busy
        // port, so it is reset here every time.
        System.setProperty(ServerManager.PORT_PROPERTY, "0");
        server = ServerManager.create(state);
        // create gives null when the server cannot start, as the last test checks.
        assertNotNull(server);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    static UIRunResult run(long id, long entryId, int runNumber, int ms, String when) {
        // The time of a run is an ISO-8601 instant string, and its date decides the day the run
        // belongs to.
        return new UIRunResult(new GetRunResultSchema().id(id).eventId(7L).entryId(entryId).runNumber(runNumber).durationMs(ms).when(when));
    }

    static String get(String url) throws Exception {
        // A new client is made for each call, and the body is read as a string.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    /** The first table row that names the driver. */
    static String row(String page, String driver) {
        // Each (?:(?!</tr>).)* consumes characters only while no "</tr>" starts there, so the
        // match cannot spread into the next row. The driver name goes into the pattern unescaped,
        // and "." does not match line breaks, so the row must sit on one line.
        Matcher m = Pattern.compile("<tr>(?:(?!</tr>).)*" + driver + "(?:(?!</tr>).)*</tr>").matcher(page);
        assertTrue(m.find(), driver + " has no row");
        return m.group();
    }

    @Test
    void servesLiveResultsAtTheLanAddress() throws Exception {
        // The host must be a numeric IPv4 address, not a name, and the port must be the one the
        // server really got.
        assertTrue(server.getURL().matches("http://[0-9.]+:" + server.getPort() + "/"), server.getURL());

        String page = get(server.getURL());
        // With no filter, the page shows the first day, 2025-05-03. Bob's 44.1 s falls on the next
        // day and is not counted here, so Ann's 45.23 s beats his 47.5 s and she is placed 1 and
        // he is placed 2.
        assertTrue(page.contains("<h2>Results For 2025-05-03</h2>"), page);
        assertTrue(row(page, "Ann Lee").contains("<td>1</td>"));
        assertTrue(row(page, "Ann Lee").contains("45.23s"));
        assertTrue(row(page, "Bob Ray").contains("<td>2</td>"));

        // A time added in the program shows on the next page.
        FxTestSupport.onFx(() -> AppEvent.newRunResult(state, run(103L, 10L, 2, 43900, "2025-05-04T10:05:00Z")));
        // The run is added to the same state the server renders, on the FX thread, and the next
        // request shows it without a restart.
        assertTrue(get(server.getURL()).contains("43.9s"));

        // Jetty's threads must not keep the program alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Daemon threads do not hold the JVM open, so each server thread found by these name
            // prefixes must be a daemon.
            if (t.getName().startsWith("on-site-server") || t.getName().startsWith("Connector-Scheduler")) {
                assertTrue(t.isDaemon(), t.getName());
            }
        }
    }

    @Test
    void pageControlsChangeThePage() throws Exception {
        // The filter is a URL-encoded JSON object that picks 4 May 2025. The other parameters hide
        // entries without a time, switch to the mobile layout and sort by total time, descending.
        String secondDay = URLEncoder.encode("{\"type\":\"date\",\"filterYear\":2025,\"filterMonth\":5,\"filterDay\":4}", StandardCharsets.UTF_8);
        String page = get(server.getURL() + "?filter=" + secondDay + "&ignoreNoTime=on&mobileMode=on&sort=TOTAL_TIME:DESC");

        assertTrue(page.contains("44.1s"));
        // Ann ran only on day one, so the day-two filter drops her, and Bob's day-one 47.5 s is
        // left out too.
        assertFalse(page.contains("Ann Lee"), "Ann has no time on the second day");
        assertFalse(page.contains("47.5s"));
        // The option for the chosen day must carry "selected", so the form still shows the filter
        // after the reload.
        assertTrue(Pattern.compile("value=\"[^\"]*2025-05-04[^\"]*\" selected").matcher(page).find(), "the chosen day stays selected");
        assertTrue(page.contains("data-sort=\"TOTAL_TIME:DESC\""));
        assertFalse(page.contains("<thead>"), "mobile layout has no table head");
    }

    @Test
    void stopFreesThePort() throws Exception {
        server.stop();
        assertFalse(server.isRunning());
        // Binding the same port would throw if the stopped server still held it.
        new ServerSocket(server.getPort()).close();
    }

    @Test
    void createGivesNullWhenThePortIsTaken() throws Exception {
        // The socket holds a free port for the length of the try block, so create must try a port
        // that is in use. Closing the socket frees the port again, and startServer resets the
        // property for the next test.
        try (ServerSocket taken = new ServerSocket(0)) {
            System.setProperty(ServerManager.PORT_PROPERTY, String.valueOf(taken.getLocalPort()));
            assertNull(ServerManager.create(state));
        }
    }
}
