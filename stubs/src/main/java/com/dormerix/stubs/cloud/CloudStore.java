package com.dormerix.stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the cloud STAND-IN (see CloudStandIn), its memory: one table per kind of object (rows
 * are the JSON objects the API sends, keyed by id, in the field names of the client's models), the
 * update log of every event, and who is signed in. Seeded from cloud-seed.json. Callers hold the store's lock.
 */
class CloudStore {
    static final String SEED = "cloud-seed.json";

    final Map<String, Map<Long, JsonObject>> tables = new HashMap<>();
    /** Membership groups per event id, as {type, competitor_ids, driver_names}. */
    final JsonObject membershipFilters;
    final Map<String, Long> accountByToken = new HashMap<>();
    final Map<String, Long> accountByDeviceCode = new HashMap<>();
    private final List<Update> updates = new ArrayList<>();
    private long nextId = 1000;
    private long nextUpdateId = 1;

    /** One change to an event: {id, type, object_id, data}, and the device code of the station
     * that made it (null for changes the service makes itself, such as a charge's outcome). */
    record Update(long eventId, JsonObject json, String device) {
    }

    CloudStore() throws IOException {
        JsonObject seed;
        try (InputStream in = CloudStore.class.getResourceAsStream(SEED)) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        membershipFilters = seed.remove("membership_filters").getAsJsonObject();
        for (String table : seed.keySet()) {
            for (JsonElement row : seed.getAsJsonArray(table)) {
                table(table).put(row.getAsJsonObject().get("id").getAsLong(), row.getAsJsonObject());
            }
        }
    }

    Map<Long, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    JsonObject get(String table, long id) {
        return table(table).get(id);
    }

    /** Stores a new row under a fresh id and returns it. */
    JsonObject insert(String table, JsonObject row) {
        long id = nextId++;
        row.addProperty("id", id);
        table(table).put(id, row);
        return row;
    }

    /** Copies every field of changes (nulls too, except the id) into the stored row. */
    static void merge(JsonObject row, JsonObject changes) {
        for (String key : changes.keySet()) {
            if (!key.equals("id")) row.add(key, changes.get(key));
        }
    }

    /** The rows of a table whose field equals the value. */
    List<JsonObject> where(String table, String field, long value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(table).values()) {
            if (isLong(row.get(field), value)) rows.add(row);
        }
        return rows;
    }

    static boolean isLong(JsonElement e, long value) {
        return e != null && !e.isJsonNull() && e.getAsLong() == value;
    }

    /** Appends a change to the event's log. data may be null (deletes); device as in Update. */
    void log(long eventId, String type, long objectId, String dataKey, JsonElement data, String device) {
        JsonObject update = new JsonObject();
        update.addProperty("id", nextUpdateId++);
        update.addProperty("type", type);
        update.addProperty("object_id", objectId);
        JsonObject d = new JsonObject();
        if (dataKey != null) d.add(dataKey, data == null ? JsonNull.INSTANCE : data.deepCopy());
        update.add("data", d);
        updates.add(new Update(eventId, update, device));
    }

    /** The event's updates with an id above afterId (all when null), oldest first, without those
     * the asking device made: a station tails the other stations' changes. */
    JsonArray updatesAfter(long eventId, Long afterId, String device) {
        JsonArray out = new JsonArray();
        for (Update u : updates) {
            if (u.eventId() == eventId && (afterId == null || u.json().get("id").getAsLong() > afterId) && (u.device() == null || !u.device().equals(device))) {
                out.add(u.json());
            }
        }
        return out;
    }

    /** The id of the event's newest update, or null. */
    Long latestUpdateId(long eventId) {
        Long latest = null;
        for (Update u : updates) {
            if (u.eventId() == eventId) latest = u.json().get("id").getAsLong();
        }
        return latest;
    }

    /** A registration as sent: the stored row plus its add-ons. */
    JsonObject registrationView(JsonObject registration) {
        JsonObject view = registration.deepCopy();
        JsonArray addOns = new JsonArray();
        where("registration_add_ons", "registration_id", registration.get("id").getAsLong()).forEach(addOns::add);
        view.add("add_ons", addOns);
        return view;
    }

    /** An event as sent: its type's class list is the event's current classes. */
    JsonObject eventView(JsonObject event) {
        JsonObject view = event.deepCopy();
        JsonArray classes = new JsonArray();
        where("comp_classes", "event_id", event.get("id").getAsLong()).forEach(classes::add);
        view.getAsJsonObject("type").add("classes", classes);
        return view;
    }

    /** Ids of the competitors that drive in the event's entries or hold its registrations. */
    Set<Long> competitorIdsOfEvent(long eventId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (JsonObject entry : where("entries", "event_id", eventId)) {
            addId(ids, entry.get("driver_id"));
            addId(ids, entry.get("co_driver_id"));
        }
        for (JsonObject registration : where("registrations", "event_id", eventId)) {
            addId(ids, registration.get("driver_id"));
        }
        return ids;
    }

    /** The vehicles of the event's competitors and those its entries name. */
    List<JsonObject> vehiclesOfEvent(long eventId) {
        Set<Long> competitors = competitorIdsOfEvent(eventId);
        Set<Long> named = new LinkedHashSet<>();
        for (JsonObject entry : where("entries", "event_id", eventId)) {
            addId(named, entry.get("vehicle_id"));
        }
        List<JsonObject> vehicles = new ArrayList<>();
        for (JsonObject v : table("vehicles").values()) {
            JsonElement owner = v.get("competitor_id");
            boolean owned = owner != null && !owner.isJsonNull() && competitors.contains(owner.getAsLong());
            if (owned || named.contains(v.get("id").getAsLong())) vehicles.add(v);
        }
        return vehicles;
    }

    private static void addId(Set<Long> ids, JsonElement e) {
        if (e != null && !e.isJsonNull()) ids.add(e.getAsLong());
    }

    /** The cost in cents of the entry's payment option, from its event; null when unknown. */
    Integer entryCost(JsonObject entry) {
        JsonObject event = get("events", entry.get("event_id").getAsLong());
        JsonElement optionId = entry.get("payment_option_id");
        if (event == null || optionId == null || optionId.isJsonNull()) return null;
        for (JsonElement option : event.getAsJsonArray("payment_options")) {
            if (option.getAsJsonObject().get("id").getAsLong() == optionId.getAsLong()) {
                return option.getAsJsonObject().get("cost").getAsInt();
            }
        }
        return null;
    }
}
