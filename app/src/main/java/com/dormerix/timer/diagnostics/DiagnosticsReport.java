package com.dormerix.timer.diagnostics;

import com.google.gson.annotations.SerializedName;

/**
 * What Help > Submit Diagnostics sends to support for one event: the user's description, the
 * program version, the event's change log (log-&lt;eventId&gt;.jsonl, one JSON change per line)
 * and the program's log. The API client writes it as the JSON body with Gson, hence the public
 * fields.
 */
public class DiagnosticsReport {
    @SerializedName("event_id")
    public Long eventId;

    @SerializedName("version")
    public String version;

    @SerializedName("description")
    public String description;

    @SerializedName("event_log")
    public String eventLog;

    @SerializedName("program_log")
    public String programLog;

    public DiagnosticsReport() {
    }
}
