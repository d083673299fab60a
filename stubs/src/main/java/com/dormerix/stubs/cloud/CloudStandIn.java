/*
 * STAND-IN for the organisers' cloud service: the HTTP API that the program's client
 * (module com.dormerix.client, com.dormerix.api.DefaultApi) signs in to, downloads events from,
 * uploads changes to and tails for other stations' changes. The real service can't be had here.
 *
 * This is a plain HTTP server on this machine with an in-memory store seeded from
 * cloud-seed.json (one account, two events). It stores what is created, updated or deleted and
 * answers with the stored objects; every change is appended to its event's update log, which the
 * tail operation serves to the other stations (device codes), so a second program instance sees
 * the first one's changes and a station does not get its own back. Card charges
 * are always declined (no card processor). Phones' timing events are fed in with
 * POST /api/devices/{id}/timing-events {"event_id": ..., "when": ...} (the phone's own call).
 *
 * Start from the repository root (JDK 25 as JAVA_HOME; the port argument is optional, default
 * 8787, also -Ddormerix.cloudPort):
 *   mvn -q -B -pl stubs compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
 *       -Dexec.mainClass=com.dormerix.stubs.cloud.CloudStandIn -Dexec.args=8787
 * Sign in as organiser@example.org / autocross (cloud-seed.json).
 */
package com.dormerix.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStandIn {
    static public final String PORT_PROPERTY = "dormerix.cloudPort";
    static public final int DEFAULT_PORT = 8787;
    static final String DECLINED = "Card declined (the cloud stand-in has no card processor)";

    /** A kind of object the client creates, updates or deletes: its table and log names. */
    private record Kind(String table, String logPrefix, String dataKey, boolean hasEventId) {
    }

    private static final Map<String, Kind> KINDS = Map.of(
            "entries", new Kind("entries", "ENTRY", "entry", true),
            "run-results", new Kind("run_results", "RUN_RESULT", "run_result", true),
            "penalties", new Kind("penalties", "PENALTY", "penalty", true),
            "comp-classes", new Kind("comp_classes", "COMP_CLASS", "comp_class", true),
            "vehicles", new Kind("vehicles", "VEHICLE", "vehicle", false),
            "registrations", new Kind("registrations", "REGISTRATION", "registration", true),
            "registration-add-ons", new Kind("registration_add_ons", "REGISTRATION_ADDON", "addon", false));
    private static final String KIND = "(entries|run-results|penalties|comp-classes|vehicles|registrations|registration-add-ons)";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final CloudStore store = new CloudStore();
    private final List<Route> routes = new ArrayList<>();
    private final Path audioDir = Files.createTempDirectory("dormerix-cloud-audio");
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        CloudStandIn standIn = start(port);
        System.out.println("Cloud stand-in on http://localhost:" + standIn.getPort() + " (audio uploads in " + standIn.audioDir + ")");
    }

    /** Starts the stand-in on this machine's loopback address; port 0 picks a free one. */
    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port);
    }

    private CloudStandIn(int port) throws IOException {
        addRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- Routes ----

    private void addRoutes() {
        route("POST", "/api/auth/sign-in", false, this::signIn);
        route("GET", "/api/ping", false, x -> object("status", "ok"));
        route("GET", "/api/events", x -> {
            JsonArray events = new JsonArray();
            for (JsonElement id : store.get("accounts", x.account).getAsJsonArray("event_ids")) {
                events.add(store.eventView(store.get("events", id.getAsLong())));
            }
            return events;
        });
        route("GET", "/api/events/(\\d+)", x -> store.eventView(x.event()));
        route("GET", "/api/events/(\\d+)/updates", x -> store.updatesAfter(x.event().get("id").getAsLong(), x.queryLong("after_id"), x.device()));
        route("GET", "/api/events/(\\d+)/updates/latest", x -> object("latest_id", store.latestUpdateId(x.event().get("id").getAsLong())));
        route("GET", "/api/events/(\\d+)/entries", x -> {
            Long after = x.queryLong("after_id");
            return array(store.where("entries", "event_id", x.event().get("id").getAsLong()).stream()
                    .filter(e -> after == null || e.get("id").getAsLong() > after).toList());
        });
        route("GET", "/api/events/(\\d+)/(run-results|penalties|comp-classes|segments|deferred-payments|payments)",
                x -> array(store.where(x.group(2).replace('-', '_'), "event_id", x.event().get("id").getAsLong())));
        route("GET", "/api/events/(\\d+)/registrations",
                x -> array(store.where("registrations", "event_id", x.event().get("id").getAsLong()).stream().map(store::registrationView).toList()));
        route("GET", "/api/events/(\\d+)/competitors",
                x -> array(store.competitorIdsOfEvent(x.event().get("id").getAsLong()).stream()
                        .map(id -> store.get("competitors", id)).filter(c -> c != null).toList()));
        route("GET", "/api/events/(\\d+)/vehicles", x -> array(store.vehiclesOfEvent(x.event().get("id").getAsLong())));
        route("GET", "/api/events/(\\d+)/memberships", x -> {
            JsonElement filters = store.membershipFilters.get(String.valueOf(x.event().get("id").getAsLong()));
            JsonObject answer = new JsonObject();
            answer.add("filters", filters != null ? filters : new JsonArray());
            return answer;
        });
        route("POST", "/api/events/(\\d+)/" + KIND, this::create);
        route("PUT", "/api/events/(\\d+)/(entries|run-results|penalties|comp-classes)/(\\d+)", this::update);
        route("DELETE", "/api/events/(\\d+)/(run-results|penalties|comp-classes|registration-add-ons)/(\\d+)", this::delete);
        route("DELETE", "/api/entries/(\\d+)", x -> {
            JsonObject entry = x.row("entries", 1);
            return delete(entry.get("event_id").getAsLong(), KINDS.get("entries"), entry, x.device());
        });
        route("GET", "/api/competitors/(\\d+)", x -> {
            JsonObject competitor = x.row("competitors", 1).deepCopy();
            if (!"true".equals(x.query.get("include_email"))) competitor.remove("email");
            if (!"true".equals(x.query.get("include_phone"))) competitor.remove("phone");
            return competitor;
        });
        route("GET", "/api/vehicles/(\\d+)", x -> x.row("vehicles", 1));
        route("POST", "/api/entries/(\\d+)/charge", this::charge);
        route("POST", "/api/entries/(\\d+)/payment-link", this::paymentLink);
        route("POST", "/api/timer-diagnostics", x -> object("id", store.insert("timer_diagnostics", x.json()).get("id").getAsLong()));
        route("POST", "/api/events/(\\d+)/audio-segments", this::uploadAudio);
        route("POST", "/api/events/(\\d+)/diagnostics", x -> {
            JsonObject report = x.json();
            report.addProperty("event_id", x.event().get("id").getAsLong());
            store.insert("diagnostics", report);
            return null;
        });
        // Support prepares changes for an event by posting them here, in the form of the update
        // log ({type, object_id, data}); the program fetches them with the GET.
        route("GET", "/api/events/(\\d+)/support-updates", x -> array(store.where("support_updates", "event_id", x.event().get("id").getAsLong())));
        route("POST", "/api/events/(\\d+)/support-updates", x -> {
            JsonObject update = x.json();
            update.addProperty("event_id", x.event().get("id").getAsLong());
            return store.insert("support_updates", update);
        });
        route("GET", "/api/devices/mine", false, this::myDevices);
        route("GET", "/api/devices/(\\d+)/timing-events", x -> {
            long device = x.row("devices", 1).get("id").getAsLong();
            Long after = x.queryLong("after_index");
            JsonArray events = new JsonArray();
            for (JsonObject e : store.where("timing_events", "device_id", device)) {
                if ((after == null || e.get("index").getAsLong() > after) && !e.get("is_consumed").getAsBoolean()) events.add(e);
            }
            return object("events", events);
        });
        route("POST", "/api/devices/(\\d+)/timing-events", this::reportTimingEvent);
        route("PUT", "/api/timing-events/(\\d+)", x -> {
            JsonObject event = x.row("timing_events", 1);
            CloudStore.merge(event, x.json());
            return event;
        });
    }

    private JsonElement signIn(Exchange x) throws HttpError {
        String deviceCode = x.exchange.getRequestHeaders().getFirst("X-Device-Code");
        if (deviceCode == null || deviceCode.isBlank()) throw new HttpError(400, "A device code is needed");
        JsonObject body = x.json();
        for (JsonObject account : store.table("accounts").values()) {
            if (account.get("email").getAsString().equalsIgnoreCase(string(body, "email"))
                    && account.get("password").getAsString().equals(string(body, "password"))) {
                long id = account.get("id").getAsLong();
                String token = UUID.randomUUID().toString();
                store.accountByToken.put(token, id);
                store.accountByDeviceCode.put(deviceCode, id);
                return object("token", token);
            }
        }
        throw new HttpError(401, "Wrong email or password");
    }

    private JsonElement create(Exchange x) throws HttpError {
        long eventId = x.event().get("id").getAsLong();
        Kind kind = KINDS.get(x.group(2));
        JsonObject row = x.json();
        if (kind.hasEventId()) row.addProperty("event_id", eventId);
        store.insert(kind.table(), row);
        JsonObject view = view(kind, row);
        store.log(eventId, kind.logPrefix() + "_CREATED", row.get("id").getAsLong(), kind.dataKey() + "_create", view, x.device());
        return view;
    }

    private JsonElement update(Exchange x) throws HttpError {
        long eventId = x.event().get("id").getAsLong();
        Kind kind = KINDS.get(x.group(2));
        JsonObject row = x.row(kind.table(), 3);
        if (kind.hasEventId() && !CloudStore.isLong(row.get("event_id"), eventId)) throw new HttpError(404, "Not found");
        CloudStore.merge(row, x.json());
        if (kind.hasEventId()) row.addProperty("event_id", eventId);
        JsonObject view = view(kind, row);
        store.log(eventId, kind.logPrefix() + "_UPDATED", row.get("id").getAsLong(), kind.dataKey() + "_update", view, x.device());
        return view;
    }

    private JsonElement delete(Exchange x) throws HttpError {
        long eventId = x.event().get("id").getAsLong();
        Kind kind = KINDS.get(x.group(2));
        JsonObject row = x.row(kind.table(), 3);
        if (kind.hasEventId() && !CloudStore.isLong(row.get("event_id"), eventId)) throw new HttpError(404, "Not found");
        return delete(eventId, kind, row, x.device());
    }

    private JsonElement delete(long eventId, Kind kind, JsonObject row, String device) {
        long id = row.get("id").getAsLong();
        store.table(kind.table()).remove(id);
        boolean addOn = kind.table().equals("registration_add_ons");
        store.log(eventId, kind.logPrefix() + "_DELETED", id,
                addOn ? "addon_delete_registration_id" : null, addOn ? row.get("registration_id") : null, device);
        return null;
    }

    private JsonObject view(Kind kind, JsonObject row) {
        return kind.table().equals("registrations") ? store.registrationView(row) : row;
    }

    /** Always declines; the entry's deferred payments are marked failed with the reason. */
    private JsonElement charge(Exchange x) throws HttpError {
        JsonObject entry = x.row("entries", 1);
        JsonObject body = x.json();
        for (JsonObject dp : store.where("deferred_payments", "entry_id", entry.get("id").getAsLong())) {
            dp.addProperty("status", "FA");
            dp.addProperty("charge_error_message", DECLINED);
            store.log(entry.get("event_id").getAsLong(), "DEFERRED_PAYMENT_UPDATED", dp.get("id").getAsLong(), "deferred_payment_update", dp, null);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.add("total_amount_cents", body.get("expected_charge_amount_cents"));
        answer.add("payment", null);
        answer.addProperty("error_message", DECLINED);
        return answer;
    }

    /** Records the link and, when the entry has none, a pending deferred payment for its cost. */
    private JsonElement paymentLink(Exchange x) throws HttpError {
        JsonObject entry = x.row("entries", 1);
        long entryId = entry.get("id").getAsLong();
        JsonObject body = x.json();
        if (string(body, "email") == null && string(body, "phone") == null) {
            throw new HttpError(400, "An email or a phone number is needed");
        }
        body.addProperty("entry_id", entryId);
        JsonObject link = store.insert("payment_links", body);
        link.addProperty("url", "http://" + x.exchange.getRequestHeaders().getFirst("Host") + "/pay/" + link.get("id").getAsLong());
        if (store.where("deferred_payments", "entry_id", entryId).isEmpty()) {
            JsonObject dp = new JsonObject();
            dp.addProperty("event_id", entry.get("event_id").getAsLong());
            dp.addProperty("entry_id", entryId);
            dp.addProperty("status", "PE");
            dp.addProperty("amount_cents", store.entryCost(entry));
            dp.add("charge_error_message", null);
            store.insert("deferred_payments", dp);
            store.log(entry.get("event_id").getAsLong(), "DEFERRED_PAYMENT_CREATED", dp.get("id").getAsLong(), "deferred_payment_create", dp, null);
        }
        return link;
    }

    /** Stores the uploaded file (multipart fields created_at and file) in the audio folder. */
    private JsonElement uploadAudio(Exchange x) throws HttpError, IOException {
        long eventId = x.event().get("id").getAsLong();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw new HttpError(400, "Multipart form data expected");
        Map<String, Multipart.Part> parts = Multipart.parse(x.body, b.group(1));
        Multipart.Part file = parts.get("file");
        if (file == null || file.filename() == null) throw new HttpError(400, "No file");
        JsonObject row = new JsonObject();
        row.addProperty("event_id", eventId);
        row.addProperty("created_at", parts.containsKey("created_at") ? new String(parts.get("created_at").content(), StandardCharsets.UTF_8) : null);
        row.addProperty("filename", Path.of(file.filename()).getFileName().toString());
        store.insert("audio_segments", row);
        Files.write(audioDir.resolve(row.get("id").getAsLong() + "-" + row.get("filename").getAsString()), file.content());
        return row;
    }

    /** The devices of the account the caller's device code signed in to. */
    private JsonElement myDevices(Exchange x) throws HttpError {
        Long account = store.accountByDeviceCode.get(x.exchange.getRequestHeaders().getFirst("X-Device-Code"));
        if (account == null) throw new HttpError(401, "This device has not signed in");
        JsonArray devices = new JsonArray();
        for (JsonObject d : store.where("devices", "account_id", account)) {
            JsonObject device = object("id", d.get("id").getAsLong());
            device.add("name", d.get("name"));
            devices.add(device);
        }
        return object("devices", devices);
    }

    /**
     * A phone's trigger: stored with the next index, not yet consumed. Indexes run in one sequence
     * across all devices; the program keeps a cursor per phone.
     */
    private JsonElement reportTimingEvent(Exchange x) throws HttpError {
        long device = x.row("devices", 1).get("id").getAsLong();
        JsonObject row = x.json();
        long index = 0;
        for (JsonObject e : store.table("timing_events").values()) {
            index = Math.max(index, e.get("index").getAsLong() + 1);
        }
        row.addProperty("device_id", device);
        row.addProperty("index", index);
        row.addProperty("is_consumed", false);
        if (string(row, "when") == null) {
            row.addProperty("when", OffsetDateTime.now(ZoneOffset.UTC).toString());
        }
        return store.insert("timing_events", row);
    }

    // ---- Plumbing ----

    private interface Handler {
        JsonElement handle(Exchange x) throws HttpError, IOException;
    }

    private record Route(String method, Pattern path, boolean needsToken, Handler handler) {
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private void route(String method, String path, Handler handler) {
        route(method, path, true, handler);
    }

    private void route(String method, String path, boolean needsToken, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), needsToken, handler));
    }

    /** One request: the path's groups, the query, the body and the signed-in account. */
    private class Exchange {
        final HttpExchange exchange;
        final Matcher path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        Long account;

        Exchange(HttpExchange exchange, Matcher path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            this.body = exchange.getRequestBody().readAllBytes();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        String group(int i) {
            return path.group(i);
        }

        long id(int i) {
            return Long.parseLong(path.group(i));
        }

        Long queryLong(String name) throws HttpError {
            try {
                return query.containsKey(name) ? Long.valueOf(query.get(name)) : null;
            } catch (NumberFormatException e) {
                throw new HttpError(400, "Not a number: " + name);
            }
        }

        /** The device code the caller sends. */
        String device() {
            return exchange.getRequestHeaders().getFirst("X-Device-Code");
        }

        /** The stored row whose id is path group i; 404 when there is none. */
        JsonObject row(String table, int i) throws HttpError {
            JsonObject row = store.get(table, id(i));
            if (row == null) throw new HttpError(404, "Not found");
            return row;
        }

        /** The event of path group 1. */
        JsonObject event() throws HttpError {
            return row("events", 1);
        }

        JsonObject json() throws HttpError {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new HttpError(400, "A JSON object was expected");
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        int status = 200;
        JsonElement answer;
        try {
            answer = dispatch(exchange, method, path);
            if (answer == null) status = 204;
        } catch (HttpError e) {
            status = e.status;
            answer = object("detail", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = object("detail", String.valueOf(e));
        }
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        if (answer != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement dispatch(HttpExchange exchange, String method, String path) throws HttpError, IOException {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(method)) continue;
            Exchange x = new Exchange(exchange, m);
            synchronized (store) {
                if (route.needsToken()) {
                    x.account = store.accountByToken.get(exchange.getRequestHeaders().getFirst("X-Token"));
                    if (x.account == null) throw new HttpError(401, "Not signed in");
                }
                return route.handler().handle(x);
            }
        }
        throw pathKnown ? new HttpError(405, "Method not allowed") : new HttpError(404, "Not found");
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement e) o.add(key, e);
        else if (value instanceof Number n) o.addProperty(key, n);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isBlank() ? null : e.getAsString();
    }
}
