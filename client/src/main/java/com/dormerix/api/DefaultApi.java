/*
 * Maps each cloud API operation to one HTTP request built through the inner Req builder. A method
 * names the HTTP verb, the device code and token, and the path parts, adds query values or a body
 * where the operation takes them, then either runs the call on the current thread with execute or
 * starts it with enqueue. Both go through the shared ApiClient, whose buildCall receives the
 * assembled path, query map, credentials and body, and which decodes the answer into the given
 * type. List answers use a Gson type made by listOf, and operations with no answer object decode
 * to Void. Every path starts with api, so callers pass only the parts after it.
 */
package com.dormerix.api;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiClient;
import com.dormerix.invoker.ApiException;
import com.dormerix.invoker.Configuration;
import com.dormerix.model.*;
import com.google.gson.reflect.TypeToken;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud API's operations. deviceCode and token travel as the X-Device-Code and X-Token
 * headers. Sync methods return the decoded answer; Async methods return the started call and
 * report to the callback on an OkHttp thread. Every method throws ApiException: the sync ones for
 * a failed call, the async ones only as the generated signature (failures go to onFailure).
 */
public class DefaultApi {
    /**
     * The client every request is built and sent through; Req reaches it as an inner class, so all
     * calls of one instance share its configuration.
     */
    private final ApiClient apiClient;

    /**
     * Uses the default client from Configuration, so instances made this way share it.
     */
    public DefaultApi() {
        this(Configuration.getDefaultApiClient());
    }

    /**
     * Takes a caller-supplied client, for a client configured apart from the default.
     */
    public DefaultApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    // ---- Sign-in and availability ----

    /** Signs in; the returned token belongs to this device code. */
    public SignInResponseSchema dormerixApiAuthApiSignIn(String deviceCode, SignInSchema body) throws ApiException {
        // No token exists before sign-in, so only the device code is passed; the request goes to
        // /api/auth/sign-in with body as its payload.
        return req("POST", deviceCode, null, "auth", "sign-in").body(body).execute(SignInResponseSchema.class);
    }

    public Call dormerixApiAuthApiSignInAsync(String deviceCode, SignInSchema body, ApiCallback<SignInResponseSchema> callback) throws ApiException {
        // Same request as the sync sign-in, sent in the background; the answer arrives in the
        // callback.
        return req("POST", deviceCode, null, "auth", "sign-in").body(body).enqueue(SignInResponseSchema.class, callback);
    }

    /** A cheap call that needs no sign-in: answers when the server is reachable. */
    public Call dormerixApiStatusApiPingAsync(ApiCallback<PingResponseSchema> callback) throws ApiException {
        // Passes neither device code nor token and builds /api/ping.
        return req("GET", null, null, "ping").enqueue(PingResponseSchema.class, callback);
    }

    // ---- Events and their update log ----

    /** The events of the signed-in account. */
    public Call dormerixApiEventApiListMyEventsAsync(String deviceCode, String token, ApiCallback<List<EventSchema>> callback) throws ApiException {
        // A list answer needs listOf, since EventSchema.class alone cannot tell Gson the element
        // type of a List.
        return req("GET", deviceCode, token, "events").enqueue(listOf(EventSchema.class), callback);
    }

    public Call dormerixApiEventApiGetEventAsync(String deviceCode, String token, Long eventId, ApiCallback<EventSchema> callback) throws ApiException {
        // eventId becomes a path segment by its text, so event 7 gives /api/events/7.
        return req("GET", deviceCode, token, "events", eventId).enqueue(EventSchema.class, callback);
    }

    /** The event's updates after afterId, oldest first; all of them when afterId is null. */
    public Call dormerixApiEventUpdateApiTailEventUpdatesAsync(String deviceCode, String token, Long eventId, Long afterId, ApiCallback<List<GetEventUpdateSchema>> callback) throws ApiException {
        // afterId is put into the query map as after_id exactly as given, null included, and
        // buildCall receives it that way.
        return req("GET", deviceCode, token, "events", eventId, "updates").query("after_id", afterId).enqueue(listOf(GetEventUpdateSchema.class), callback);
    }

    /** The id of the event's newest update (null when none), the tail cursor after a download. */
    public LatestEventUpdateSchema dormerixApiEventUpdateApiGetLatestEventUpdateId(String deviceCode, String token, Long eventId) throws ApiException {
        // Sync, so it blocks the calling thread and throws ApiException on a failed call; event 7
        // gives /api/events/7/updates/latest.
        return req("GET", deviceCode, token, "events", eventId, "updates", "latest").execute(LatestEventUpdateSchema.class);
    }

    public Call dormerixApiEventUpdateApiGetLatestEventUpdateIdAsync(String deviceCode, String token, Long eventId, ApiCallback<LatestEventUpdateSchema> callback) throws ApiException {
        // Same path as the sync call, started in the background.
        return req("GET", deviceCode, token, "events", eventId, "updates", "latest").enqueue(LatestEventUpdateSchema.class, callback);
    }

    // ---- Entries ----

    public List<GetEventEntrySchema> dormerixApiEntryApiListEventEntries(String deviceCode, String token, Long eventId) throws ApiException {
        // Sync listing of all entries at /api/events/{eventId}/entries.
        return req("GET", deviceCode, token, "events", eventId, "entries").execute(listOf(GetEventEntrySchema.class));
    }

    public Call dormerixApiEntryApiListEventEntriesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetEventEntrySchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "entries").enqueue(listOf(GetEventEntrySchema.class), callback);
    }

    /** The event's entries with an id above afterEntryId (-1: all). */
    public Call dormerixApiEntryApiGetEventEntriesAfterEntryAsync(String deviceCode, String token, Long eventId, Long afterEntryId, ApiCallback<List<GetEventEntrySchema>> callback) throws ApiException {
        // Same path as the entry listing; only the after_id query sets this call apart.
        return req("GET", deviceCode, token, "events", eventId, "entries").query("after_id", afterEntryId).enqueue(listOf(GetEventEntrySchema.class), callback);
    }

    public GetEventEntrySchema dormerixApiEntryApiCreateEventEntry(String deviceCode, String token, Long eventId, CreateEventEntrySchema body) throws ApiException {
        // The body object is handed to buildCall, and the answer decodes to the created entry.
        return req("POST", deviceCode, token, "events", eventId, "entries").body(body).execute(GetEventEntrySchema.class);
    }

    public Call dormerixApiEntryApiCreateEventEntryAsync(String deviceCode, String token, Long eventId, CreateEventEntrySchema body, ApiCallback<GetEventEntrySchema> callback) throws ApiException {
        return req("POST", deviceCode, token, "events", eventId, "entries").body(body).enqueue(GetEventEntrySchema.class, callback);
    }

    public GetEventEntrySchema dormerixApiEntryApiUpdateEventEntry(String deviceCode, String token, Long eventId, Long entryId, UpdateEventEntrySchema body) throws ApiException {
        // PUT to /api/events/{eventId}/entries/{entryId}, with both ids as path segments.
        return req("PUT", deviceCode, token, "events", eventId, "entries", entryId).body(body).execute(GetEventEntrySchema.class);
    }

    public Call dormerixApiEntryApiUpdateEventEntryAsync(String deviceCode, String token, Long eventId, Long entryId, UpdateEventEntrySchema body, ApiCallback<GetEventEntrySchema> callback) throws ApiException {
        return req("PUT", deviceCode, token, "events", eventId, "entries", entryId).body(body).enqueue(GetEventEntrySchema.class, callback);
    }

    /** Deletes an entry; an unknown id answers 404. */
    public Call dormerixApiEntryApiDeleteEventEntryAsync(String deviceCode, String token, Long entryId, ApiCallback<Void> callback) throws ApiException {
        // Unlike the other entry calls, the path carries no event id: /api/entries/{entryId}.
        // Void.class is given as the answer type since no object is expected back.
        return req("DELETE", deviceCode, token, "entries", entryId).enqueue(Void.class, callback);
    }

    // ---- Run results ----

    public Call dormerixApiRunResultApiListEventRunResultsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetRunResultSchema>> callback) throws ApiException {
        // Lists the event's run results; listOf supplies List<GetRunResultSchema> for decoding.
        return req("GET", deviceCode, token, "events", eventId, "run-results").enqueue(listOf(GetRunResultSchema.class), callback);
    }

    public Call dormerixApiRunResultApiCreateRunResultAsync(String deviceCode, String token, Long eventId, CreateRunResultSchema body, ApiCallback<GetRunResultSchema> callback) throws ApiException {
        return req("POST", deviceCode, token, "events", eventId, "run-results").body(body).enqueue(GetRunResultSchema.class, callback);
    }

    public Call dormerixApiRunResultApiUpdateRunResultAsync(String deviceCode, String token, Long eventId, Long runResultId, UpdateRunResultSchema body, ApiCallback<GetRunResultSchema> callback) throws ApiException {
        // Run results are addressed under their event,
        // /api/events/{eventId}/run-results/{runResultId}, unlike entry deletion.
        return req("PUT", deviceCode, token, "events", eventId, "run-results", runResultId).body(body).enqueue(GetRunResultSchema.class, callback);
    }

    public Call dormerixApiRunResultApiDeleteRunResultAsync(String deviceCode, String token, Long eventId, Long runResultId, ApiCallback<Void> callback) throws ApiException {
        return req("DELETE", deviceCode, token, "events", eventId, "run-results", runResultId).enqueue(Void.class, callback);
    }

    // ---- Penalties ----

    public Call dormerixApiPenaltyApiListEventPenaltiesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetPenaltySchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "penalties").enqueue(listOf(GetPenaltySchema.class), callback);
    }

    public Call dormerixApiPenaltyApiCreatePenaltyAsync(String deviceCode, String token, Long eventId, CreatePenaltySchema body, ApiCallback<GetPenaltySchema> callback) throws ApiException {
        return req("POST", deviceCode, token, "events", eventId, "penalties").body(body).enqueue(GetPenaltySchema.class, callback);
    }

    public Call dormerixApiPenaltyApiUpdatePenaltyAsync(String deviceCode, String token, Long eventId, Long penaltyId, UpdatePenaltySchema body, ApiCallback<GetPenaltySchema> callback) throws ApiException {
        return req("PUT", deviceCode, token, "events", eventId, "penalties", penaltyId).body(body).enqueue(GetPenaltySchema.class, callback);
    }

    public Call dormerixApiPenaltyApiDeletePenaltyAsync(String deviceCode, String token, Long eventId, Long penaltyId, ApiCallback<Void> callback) throws ApiException {
        // Penalties follow the run-result pattern: event id and penalty id as segments, with no
        // answer object.
        return req("DELETE", deviceCode, token, "events", eventId, "penalties", penaltyId).enqueue(Void.class, callback);
    }

    // ---- Competitors and vehicles ----

    /** The competitors of the event's entries and registrations. */
    public Call dormerixApiCompetitorApiListEventCompetitorsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetCompetitorSchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "competitors").enqueue(listOf(GetCompetitorSchema.class), callback);
    }

    /** One competitor; email and phone are included only when asked for. */
    public Call dormerixApiCompetitorApiGetCompetitorAsync(String deviceCode, String token, Long competitorId, Boolean includeEmail, Boolean includePhone, ApiCallback<GetCompetitorSchema> callback) throws ApiException {
        // Two query values are added in insertion order, include_email then include_phone; null
        // flags are stored as given.
        return req("GET", deviceCode, token, "competitors", competitorId).query("include_email", includeEmail).query("include_phone", includePhone).enqueue(GetCompetitorSchema.class, callback);
    }

    /** The vehicles of the event's competitors. */
    public Call dormerixApiVehicleApiListEventVehiclesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetVehicleSchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "vehicles").enqueue(listOf(GetVehicleSchema.class), callback);
    }

    public Call dormerixApiVehicleApiGetVehicleAsync(String deviceCode, String token, Long vehicleId, ApiCallback<GetVehicleSchema> callback) throws ApiException {
        // A single vehicle sits at top level, /api/vehicles/{vehicleId}, without the event.
        return req("GET", deviceCode, token, "vehicles", vehicleId).enqueue(GetVehicleSchema.class, callback);
    }

    /** Creates a vehicle; the change goes to the given event's update log. */
    public Call dormerixApiVehicleApiCreateVehicleAsync(String deviceCode, String token, Long eventId, CreateVehicleSchema body, ApiCallback<GetVehicleSchema> callback) throws ApiException {
        return req("POST", deviceCode, token, "events", eventId, "vehicles").body(body).enqueue(GetVehicleSchema.class, callback);
    }

    // ---- Classes and segments ----

    public Call dormerixApiCompClassApiListEventCompClassesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetCompClassSchema>> callback) throws ApiException {
        // Comp classes follow the same list, create, update and delete pattern as penalties, under
        // /api/events/{eventId}/comp-classes.
        return req("GET", deviceCode, token, "events", eventId, "comp-classes").enqueue(listOf(GetCompClassSchema.class), callback);
    }

    public Call dormerixApiCompClassApiCreateCompClassAsync(String deviceCode, String token, Long eventId, CreateCompClassSchema body, ApiCallback<GetCompClassSchema> callback) throws ApiException {
        return req("POST", deviceCode, token, "events", eventId, "comp-classes").body(body).enqueue(GetCompClassSchema.class, callback);
    }

    public Call dormerixApiCompClassApiUpdateCompClassAsync(String deviceCode, String token, Long eventId, Long compClassId, UpdateCompClassSchema body, ApiCallback<GetCompClassSchema> callback) throws ApiException {
        return req("PUT", deviceCode, token, "events", eventId, "comp-classes", compClassId).body(body).enqueue(GetCompClassSchema.class, callback);
    }

    public Call dormerixApiCompClassApiDeleteCompClassAsync(String deviceCode, String token, Long eventId, Long compClassId, ApiCallback<Void> callback) throws ApiException {
        return req("DELETE", deviceCode, token, "events", eventId, "comp-classes", compClassId).enqueue(Void.class, callback);
    }

    public Call dormerixApiEventSegmentApiListEventSegmentsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<EventSegmentSchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "segments").enqueue(listOf(EventSegmentSchema.class), callback);
    }

    // ---- Registrations and their add-ons ----

    /** The event's registrations, each with its add-ons. */
    public Call dormerixApiRegistrationApiListEventRegistrationsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<RegistrationSchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "registrations").enqueue(listOf(RegistrationSchema.class), callback);
    }

    public Call dormerixApiRegistrationApiCreateRegistrationAsync(String deviceCode, String token, Long eventId, CreateRegistrationSchema body, ApiCallback<RegistrationSchema> callback) throws ApiException {
        return req("POST", deviceCode, token, "events", eventId, "registrations").body(body).enqueue(RegistrationSchema.class, callback);
    }

    public Call dormerixApiRegistrationAddOnApiCreateRegistrationAddOnAsync(String deviceCode, String token, Long eventId, CreateRegistrationAddOnSchema body, ApiCallback<RegistrationAddOnSchema> callback) throws ApiException {
        // Add-ons are created under the event's registration-add-ons path rather than under a
        // registration path.
        return req("POST", deviceCode, token, "events", eventId, "registration-add-ons").body(body).enqueue(RegistrationAddOnSchema.class, callback);
    }

    public Call dormerixApiRegistrationAddOnApiDeleteRegistrationAddOnAsync(String deviceCode, String token, Long eventId, Long addOnId, ApiCallback<Void> callback) throws ApiException {
        // Deleted by add-on id under the same event path.
        return req("DELETE", deviceCode, token, "events", eventId, "registration-add-ons", addOnId).enqueue(Void.class, callback);
    }

    // ---- Payments ----

    public Call dormerixApiDeferredPaymentApiListEventDeferredPaymentsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<DeferredPaymentSchema>> callback) throws ApiException {
        // Deferred and completed payments come from separate paths: deferred-payments here,
        // payments in the next call.
        return req("GET", deviceCode, token, "events", eventId, "deferred-payments").enqueue(listOf(DeferredPaymentSchema.class), callback);
    }

    public Call dormerixApiPaymentApiListEventPaymentsAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetPaymentSchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "payments").enqueue(listOf(GetPaymentSchema.class), callback);
    }

    /** Charges the card on file for the entry's deferred payment. */
    public Call dormerixApiChargeApiChargeEntryAsync(String deviceCode, String token, Long entryId, ChargeEntryRequestSchema body, ApiCallback<ChargeEntryResponseSchema> callback) throws ApiException {
        // Addressed by entry id alone: /api/entries/{entryId}/charge.
        return req("POST", deviceCode, token, "entries", entryId, "charge").body(body).enqueue(ChargeEntryResponseSchema.class, callback);
    }

    /** Sends the driver a link to pay for the entry online (by email, text, or both). */
    public Call dormerixApiPaymentLinkApiCreatePaymentLinkAsync(String deviceCode, String token, Long entryId, CreatePaymentLinkSchema body, ApiCallback<PaymentLinkSchema> callback) throws ApiException {
        // Like the charge call, addressed by entry id alone, under
        // /api/entries/{entryId}/payment-link.
        return req("POST", deviceCode, token, "entries", entryId, "payment-link").body(body).enqueue(PaymentLinkSchema.class, callback);
    }

    // ---- Memberships, diagnostics, audio ----

    public Call dormerixApiMembershipApiGetEventMembershipsAsync(Integer eventId, String deviceCode, String token, ApiCallback<EventMembershipFiltersSchema> callback) throws ApiException {
        // Takes eventId first and as an Integer, unlike the other event calls, whose ids are Long
        // and follow the credentials; callers must pass arguments in this order.
        return req("GET", deviceCode, token, "events", eventId, "memberships").enqueue(EventMembershipFiltersSchema.class, callback);
    }

    public Call dormerixApiTimerDiagnosticApiCreateTimerDiagnosticAsync(String deviceCode, String token, CreateTimerDiagnosticSchema body, ApiCallback<CreateTimerDiagnosticResponse> callback) throws ApiException {
        // Posts to /api/timer-diagnostics with no id in the path.
        return req("POST", deviceCode, token, "timer-diagnostics").body(body).enqueue(CreateTimerDiagnosticResponse.class, callback);
    }

    /** Uploads a recorded audio file as multipart form data (created_at, file). */
    public Call dormerixApiAudioSegmentApiUploadAudioSegmentAsync(String deviceCode, String token, Integer eventId, String createdAt, File file, ApiCallback<AudioSegmentSchema> callback) throws ApiException {
        // The body is an OkHttp multipart form built here instead of a model object: a created_at
        // text part and a file part named after the file and typed application/octet-stream.
        // RequestBody.create on a File reads the file when the request is written, not here.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("created_at", createdAt)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        // The finished multipart body goes to buildCall in place of a schema object.
        return req("POST", deviceCode, token, "events", eventId, "audio-segments").body(body).enqueue(AudioSegmentSchema.class, callback);
    }

    // ---- Support ----

    /** Sends a diagnostics report for the event to support; body is written as JSON. */
    public Call dormerixApiSupportApiSubmitDiagnosticsAsync(String deviceCode, String token, Long eventId, Object body, ApiCallback<Void> callback) throws ApiException {
        // body is typed Object, so any value the client can serialize may be sent; Void.class is
        // used since no answer object is expected.
        return req("POST", deviceCode, token, "events", eventId, "diagnostics").body(body).enqueue(Void.class, callback);
    }

    /** The changes support has prepared for the event, in the form of its update log. */
    public Call dormerixApiSupportApiListSupportUpdatesAsync(String deviceCode, String token, Long eventId, ApiCallback<List<GetEventUpdateSchema>> callback) throws ApiException {
        return req("GET", deviceCode, token, "events", eventId, "support-updates").enqueue(listOf(GetEventUpdateSchema.class), callback);
    }

    // ---- Mobile timing devices ----

    /** The devices of the account this device code signed in to (no token needed). */
    public Call dormerixApiDeviceApiGetMyDevicesAsync(String deviceCode, ApiCallback<GetMyDevicesSchema> callback) throws ApiException {
        // Builds /api/devices/mine with a null token, like sign-in.
        return req("GET", deviceCode, null, "devices", "mine").enqueue(GetMyDevicesSchema.class, callback);
    }

    /** The device's unconsumed timing events with an index above afterIndex. */
    public GetTimingEventsSchema dormerixApiTimingEventApiGetTimingEvent(String deviceCode, String token, Long deviceId, Long afterIndex) throws ApiException {
        // Sync; afterIndex is put into the query as after_index.
        return req("GET", deviceCode, token, "devices", deviceId, "timing-events").query("after_index", afterIndex).execute(GetTimingEventsSchema.class);
    }

    public Call dormerixApiTimingEventApiUpdateTimingEventAsync(String deviceCode, String token, Long timingEventId, UpdateTimingEventSchema body, ApiCallback<GetTimingEventSchema> callback) throws ApiException {
        // Timing events are updated by their own id, /api/timing-events/{timingEventId}, without
        // the device.
        return req("PUT", deviceCode, token, "timing-events", timingEventId).body(body).enqueue(GetTimingEventSchema.class, callback);
    }

    // ---- Request building ----

    private static Type listOf(Class<?> element) {
        // Builds the runtime Type for a List of element. For example, listOf(EventSchema.class)
        // gives List<EventSchema>, which Gson needs to decode each item as that class instead of a
        // generic map.
        return TypeToken.getParameterized(List.class, element).getType();
    }

    /** Starts a request to /api/&lt;path...&gt;; path parts are joined as segments. */
    private Req req(String method, String deviceCode, String token, Object... path) {
        // Each call gets a new Req, so query and body values never carry over between operations.
        return new Req(method, deviceCode, token, path);
    }

    /**
     * A one-use request description: the constructor and the chained query and body calls fill it,
     * then execute or enqueue sends it.
     */
    private final class Req {
        private final String method;
        private final String deviceCode;
        private final String token;
        /**
         * Starts with api, then holds one entry per path part.
         */
        private final List<String> path = new ArrayList<>();
        /**
         * LinkedHashMap keeps query names in the order they were added; adding a name again
         * replaces its value.
         */
        private final Map<String, Object> query = new LinkedHashMap<>();
        /**
         * Stays null for requests that never call body, which covers every GET and DELETE here.
         */
        private Object body;

        /**
         * Turns each part into text with String.valueOf: ("events", 42L, "entries") gives [api,
         * events, 42, entries], and a null part becomes the text null.
         */
        Req(String method, String deviceCode, String token, Object[] parts) {
            this.method = method;
            this.deviceCode = deviceCode;
            this.token = token;
            path.add("api");
            for (Object part : parts) {
                path.add(String.valueOf(part));
            }
        }

        /**
         * Returns this so calls chain; the value is stored unchecked, null included.
         */
        Req query(String name, Object value) {
            query.put(name, value);
            return this;
        }

        /**
         * Replaces any earlier body and returns this for chaining.
         */
        Req body(Object body) {
            this.body = body;
            return this;
        }

        <T> T execute(Type returnType) throws ApiException {
            // Builds the call with no callback and runs it on the current thread;
            // apiClient.execute decodes the answer into returnType and throws ApiException on
            // failure. T is taken from the caller's target, unchecked against returnType.
            return apiClient.execute(apiClient.buildCall(method, path, query, deviceCode, token, body, null), returnType);
        }

        <T> Call enqueue(Type returnType, ApiCallback<T> callback) {
            // The callback goes both into buildCall and to executeAsync, which starts the call and
            // reports to it.
            Call call = apiClient.buildCall(method, path, query, deviceCode, token, body, callback);
            apiClient.executeAsync(call, returnType, callback);
            // The started OkHttp call is returned so the caller can keep it or cancel it.
            return call;
        }
    }
}
