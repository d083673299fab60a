/*
 * Runs DefaultApi against an in-process CloudStandIn server. start launches the server, points
 * ApiClient at it and signs in once, so every test shares one token, device name and event 1.
 * Synchronous calls return values or throw ApiException. Async calls are turned into
 * CompletableFuture outcomes through callback, and the tests wait on them for up to ten seconds.
 * The tests cover a create, update and delete traced through the update feed, a multipart audio
 * upload, and error codes reaching both callbacks and exceptions.
 */
package com.dormerix.api;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiClient;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.*;
import com.dormerix.stubs.cloud.CloudStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The client against the cloud stand-in, started in-process on a free port. */
class DefaultApiTest {
    static CloudStandIn cloud;
    static DefaultApi api;
    static String token;
    static final String DEVICE = "test-device";
    static final long EVENT = 1L;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port. getPort then gives the port actually bound,
        // which goes into the base URL property before the ApiClient is built.
        cloud = CloudStandIn.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + cloud.getPort());
        api = new DefaultApi(new ApiClient());
        token = api.dormerixApiAuthApiSignIn(DEVICE, new SignInSchema().email("organiser@example.org").password("autocross")).getToken();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    /** Outcome of an async call: the result, or the failure's exception and status. */
    record Outcome<T>(T result, ApiException error, int status) {
    }

    /**
     * Adapts an ApiCallback to a future. Failure completes it with the exception and status,
     * success completes it with the result and status, and progress events are ignored. error is
     * null on success, and result is null on failure.
     */
    static <T> ApiCallback<T> callback(CompletableFuture<Outcome<T>> future) {
        return new ApiCallback<>() {
            @Override
            public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                future.complete(new Outcome<>(null, e, statusCode));
            }

            @Override
            public void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders) {
                future.complete(new Outcome<>(result, null, statusCode));
            }

            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
            }

            @Override
            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        };
    }

    /** Tails as another station would: a station is not sent its own changes. */
    static List<GetEventUpdateSchema> tail(Long afterId) throws Exception {
        CompletableFuture<Outcome<List<GetEventUpdateSchema>>> f = new CompletableFuture<>();
        api.dormerixApiEventUpdateApiTailEventUpdatesAsync("other-station", token, EVENT, afterId, callback(f));
        // get waits at most ten seconds and throws TimeoutException if neither callback fires.
        // result() is null when the call failed.
        return f.get(10, TimeUnit.SECONDS).result();
    }

    @Test
    void changesAreStoredFetchedAndTailed() throws Exception {
        // The cursor is read before any change is made, so tailing from it is expected to yield
        // just this test's three changes, in order.
        Long cursor = api.dormerixApiEventUpdateApiGetLatestEventUpdateId(DEVICE, token, EVENT).getLatestId();

        GetEventEntrySchema created = api.dormerixApiEntryApiCreateEventEntry(DEVICE, token, EVENT,
                new CreateEventEntrySchema().driverName("Robin Test").compClassId(11L).vehicleNumber(5));
        assertNotNull(created.getId());
        GetEventEntrySchema updated = api.dormerixApiEntryApiUpdateEventEntry(DEVICE, token, EVENT, created.getId(),
                new UpdateEventEntrySchema().driverName("Robin Tested").compClassId(11L).vehicleNumber(6));
        assertEquals(6, updated.getVehicleNumber());

        List<GetEventEntrySchema> entries = api.dormerixApiEntryApiListEventEntries(DEVICE, token, EVENT);
        assertTrue(entries.stream().anyMatch(e -> e.getId().equals(created.getId()) && "Robin Tested".equals(e.getDriverName())));

        CompletableFuture<Outcome<Void>> deleted = new CompletableFuture<>();
        // The delete goes through the async variant and checks that error() is null, so a failure
        // status surfaces here rather than as a thrown exception.
        api.dormerixApiEntryApiDeleteEventEntryAsync(DEVICE, token, created.getId(), callback(deleted));
        assertNull(deleted.get(10, TimeUnit.SECONDS).error());
        assertTrue(api.dormerixApiEntryApiListEventEntries(DEVICE, token, EVENT).stream().noneMatch(e -> e.getId().equals(created.getId())));

        // Tailing from the cursor must return created, then updated, then deleted. The created
        // payload holds the original driver name, and the updated payload holds vehicle number 6.
        List<GetEventUpdateSchema> updates = tail(cursor);
        assertEquals(List.of(GetEventUpdateSchema.TypeEnum.ENTRY_CREATED, GetEventUpdateSchema.TypeEnum.ENTRY_UPDATED,
                GetEventUpdateSchema.TypeEnum.ENTRY_DELETED), updates.stream().map(GetEventUpdateSchema::getType).toList());
        assertEquals(created.getId(), updates.get(0).getObjectId());
        assertEquals("Robin Test", updates.get(0).getData().getEntryCreate().getDriverName());
        assertEquals(6, updates.get(1).getData().getEntryUpdate().getVehicleNumber());
        // Tailing after the last update's id returns an empty list, which shows that the id passed
        // is excluded from the results.
        assertTrue(tail(updates.get(2).getId()).isEmpty());
    }

    @Test
    void audioFileIsUploadedAsMultipart(@TempDir Path dir) throws Exception {
        // The content includes a carriage return and a line feed among the bytes. The file's name
        // becomes the segment's filename, as the first assertion checks.
        Path file = Files.write(dir.resolve("segment-1.zip"), new byte[]{1, 2, 3, '\r', '\n', 4});
        CompletableFuture<Outcome<AudioSegmentSchema>> f = new CompletableFuture<>();
        // The timestamp string passed here comes back unchanged from getCreatedAt, as the second
        // assertion checks.
        api.dormerixApiAudioSegmentApiUploadAudioSegmentAsync(DEVICE, token, 1, "2026-04-18T10:15:30", file.toFile(), callback(f));
        AudioSegmentSchema segment = f.get(10, TimeUnit.SECONDS).result();
        assertEquals("segment-1.zip", segment.getFilename());
        assertEquals("2026-04-18T10:15:30", segment.getCreatedAt());
    }

    @Test
    void errorStatusReachesOnFailure() throws Exception {
        CompletableFuture<Outcome<Void>> f = new CompletableFuture<>();
        // The id is expected not to exist, so the delete fails with 404. That code arrives both as
        // the callback's statusCode and as the ApiException's code.
        api.dormerixApiEntryApiDeleteEventEntryAsync(DEVICE, token, 987654L, callback(f));
        Outcome<Void> outcome = f.get(10, TimeUnit.SECONDS);
        assertEquals(404, outcome.status());
        assertEquals(404, outcome.error().getCode());

        // The synchronous sign-in throws rather than returning, and the server's error text
        // becomes the exception message.
        ApiException wrongPassword = assertThrows(ApiException.class, () -> api.dormerixApiAuthApiSignIn(DEVICE,
                new SignInSchema().email("organiser@example.org").password("wrong")));
        assertEquals(401, wrongPassword.getCode());
        assertEquals("Wrong email or password", wrongPassword.getMessage());
    }
}
