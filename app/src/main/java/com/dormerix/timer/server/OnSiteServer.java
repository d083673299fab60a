package com.dormerix.timer.server;

import static j2html.TagCreator.body;
import static j2html.TagCreator.document;
import static j2html.TagCreator.h1;
import static j2html.TagCreator.head;
import static j2html.TagCreator.html;
import static j2html.TagCreator.meta;
import static j2html.TagCreator.rawHtml;
import static j2html.TagCreator.script;
import static j2html.TagCreator.style;
import static j2html.TagCreator.title;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timer.ui.FilterOption;
import com.dormerix.timer.ui.SegmentFilterOption;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.EventSegment;
import com.dormerix.timing_core.lib.ColType;
import com.dormerix.timing_core.lib.HTMLRenderer;
import com.dormerix.timing_core.lib.SortConfig;
import com.dormerix.timing_core.lib.SortDir;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;
import com.google.gson.Gson;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * Serves the open event's live results to browsers on the local network, for events without a
 * public internet connection. The page at "/" is HTMLRenderer's results table with its filter,
 * option and sort controls; the browser sends them back as query parameters, which become the
 * TimingTableConfig of the next page. The page reloads its tables every few seconds, so new times
 * show up without a click.
 *
 * EventState is read on the FX thread only. Jetty's threads are daemons, so a server that is never
 * stopped does not keep the program alive after the main window closes.
 */
public class OnSiteServer {
    static private final String TAG = "OnSiteServer";
    static private final Gson gson = new Gson();
    static private final String MODIFIER_PARAM_PREFIX = "useModifierType-";

    static private final String CSS = """
        body { font-family: sans-serif; margin: 8px; }
        .controls { display: flex; flex-wrap: wrap; gap: 8px; align-items: center; }
        .options label { margin-right: 10px; white-space: nowrap; }
        .table-wrapper { overflow-x: auto; margin-top: 12px; }
        table { border-collapse: collapse; }
        th, td { border: 1px solid #ccc; padding: 3px 6px; text-align: left; }
        th { background: #eee; }
        .thc { display: flex; gap: 4px; align-items: center; cursor: pointer; }
        .sort-asc::after { content: "\\25B2"; }
        .sort-desc::after { content: "\\25BC"; }
        """;

    /**
     * A changed control reloads the page with the form's values and the current sort (kept in the
     * body's data-sort). Clicking a column label sorts by it, ascending first and then flipping. The
     * modifier boxes act as one choice. Every 5 s the tables are fetched again and swapped in, so
     * the scroll position stays.
     */
    static private final String SCRIPT = """
        var form = document.querySelector('form.controls');
        function go(sort) {
            var p = new URLSearchParams(new FormData(form));
            if (sort) p.set('sort', sort);
            location.search = p.toString();
        }
        form.addEventListener('change', function (e) {
            if (e.target.name.indexOf('useModifierType-') == 0) {
                form.querySelectorAll('[name^="useModifierType-"]').forEach(function (c) { if (c != e.target) c.checked = false; });
            }
            go(document.body.dataset.sort);
        });
        document.addEventListener('click', function (e) {
            var c = e.target.closest('.thc');
            if (!c) return;
            var s = c.querySelector('.sort');
            go(c.closest('[data-type]').dataset.type + ':' + (s.classList.contains('sort-asc') ? 'DESC' : 'ASC'));
        });
        setInterval(function () {
            fetch(location.href).then(function (r) { return r.text(); }).then(function (t) {
                var n = new DOMParser().parseFromString(t, 'text/html').querySelector('.tables');
                if (n) document.querySelector('.tables').replaceWith(n);
            });
        }, 5000);
        """;

    private final EventState eventState;
    private final Server server;
    private final int port;
    private final String url;
    private final LocalDateTime startedAt;
    private final AtomicInteger pagesServed = new AtomicInteger();

    /**
     * Starts the server on the port (0 picks a free one). Throws when it cannot start, for example
     * when the port is taken.
     */
    OnSiteServer(EventState eventState, int port) throws Exception {
        this.eventState = eventState;
        String address = findLanAddress();

        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName("on-site-server");
        threadPool.setDaemon(true);
        server = new Server(threadPool);
        // The connector takes the server's scheduler; the one it would make itself is not a daemon.
        server.addBean(new ScheduledExecutorScheduler("on-site-server-scheduler", true));
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // "" maps the root path only; other paths get Jetty's 404.
        context.addServlet(new ServletHolder(new ResultsServlet()), "");
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }

        this.port = connector.getLocalPort();
        this.url = "http://" + address + ":" + this.port + "/";
        this.startedAt = LocalDateTime.now();
        Logger.log(TAG, "Serving live results at " + url);
    }

    /**
     * The address other devices on the local network open, e.g. http://192.168.1.20:8080/
     */
    public String getURL() {
        return url;
    }

    public int getPort() {
        return port;
    }

    public boolean isRunning() {
        return server.isRunning();
    }

    public LocalDateTime getStartedAt() {
        return startedAt;
    }

    public int getPagesServed() {
        return pagesServed.get();
    }

    /**
     * Stops the server and frees its port.
     */
    public void stop() {
        try {
            server.stop();
            Logger.log(TAG, "Stopped");
        } catch (Exception e) {
            Logger.log(TAG, "Failed to stop: " + e);
        }
    }

    /**
     * The first site-local IPv4 address of an interface that is up (the LAN), else any other
     * non-loopback IPv4 address, else loopback when the machine has no network.
     */
    static private String findLanAddress() throws SocketException {
        String other = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                    if (other == null) {
                        other = address.getHostAddress();
                    }
                }
            }
        }
        return other != null ? other : InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Maps the page's controls back to a table config. Browsers send only ticked checkboxes, but
     * always the "filter" select, so a request without "filter" is a first visit: it gets the
     * results window's defaults (split by day, ignore no time). The "sort" parameter is a comma
     * list of TYPE:DIR, e.g. CLASS:DESC,PLACE_CLASS:ASC; without it Table's default order applies.
     */
    static TimingTableConfig toConfig(HttpServletRequest req) {
        TimingTableConfig config = new TimingTableConfig();
        config.doSorting = true;
        config.showPlace = true;
        config.showPlaceDiff = true;
        config.sorts = parseSorts(req.getParameter("sort"));

        String filter = req.getParameter("filter");
        if (filter == null) {
            config.shouldScoreByDay = true;
            config.ignoreNoTime = true;
            return config;
        }

        FilterSelection selection = gson.fromJson(filter, FilterSelection.class);
        if ("date".equals(selection.type)) {
            TimingDateFilter dateFilter = new TimingDateFilter();
            dateFilter.filterYear = selection.filterYear;
            dateFilter.filterMonth = selection.filterMonth;
            dateFilter.filterDay = selection.filterDay;
            config.dateFilter = dateFilter;
        } else if ("segment".equals(selection.type)) {
            config.segmentFilter = new TimingSegmentFilter(selection.segmentId, selection.segmentName, selection.startTime, selection.endTime);
        }

        config.shouldScoreByDay = req.getParameter("shouldScoreByDay") != null;
        config.ignoreNoTime = req.getParameter("ignoreNoTime") != null;
        config.showRawScoreValues = req.getParameter("showRawScoreValues") != null;
        config.showVehicle = req.getParameter("showVehicle") != null;
        config.showOverallPlace = req.getParameter("showOverallPlace") != null;
        // One box drives both overall place and overall difference, as in the results filter.
        config.showOverallDiff = config.showOverallPlace;
        config.collapse2wdClasses = req.getParameter("collapse2wdClasses") != null;
        config.showSplits = req.getParameter("showSplits") != null;
        config.mobileMode = req.getParameter("mobileMode") != null;
        for (String name : req.getParameterMap().keySet()) {
            if (name.startsWith(MODIFIER_PARAM_PREFIX)) {
                config.useModifierType = name.substring(MODIFIER_PARAM_PREFIX.length());
                break;
            }
        }
        return config;
    }

    static private List<SortConfig> parseSorts(String param) {
        if (param == null || param.isEmpty()) {
            return null;
        }
        List<SortConfig> sorts = new ArrayList<>();
        for (String part : param.split(",")) {
            String[] typeAndDir = part.split(":");
            sorts.add(new SortConfig(ColType.valueOf(typeAndDir[0]), SortDir.valueOf(typeAndDir[1])));
        }
        return sorts;
    }

    static private String toSortParam(List<SortConfig> sorts) {
        List<String> parts = new ArrayList<>();
        if (sorts != null) {
            for (SortConfig sort : sorts) {
                parts.add(sort.type.name() + ":" + sort.dir.name());
            }
        }
        return String.join(",", parts);
    }

    /**
     * What one page needs from EventState. Built on the FX thread; the rest of the page is made on
     * Jetty's thread from this copy.
     */
    static private class Snapshot {
        String title;
        TimingData data;
        OffsetDateTime minTime;
        OffsetDateTime maxTime;
        List<EventSegment> segments = new ArrayList<>();
    }

    private Snapshot readEventState() throws ServletException {
        FutureTask<Snapshot> task = new FutureTask<>(() -> {
            Snapshot snapshot = new Snapshot();
            snapshot.title = eventState.event.toString();
            snapshot.data = TimingTableBuilder.buildData(eventState);
            snapshot.minTime = eventState.event.getStartDateTime();
            snapshot.maxTime = eventState.event.getEndDateTime();
            // The same segment options the results window offers.
            for (FilterOption option : SegmentFilterOption.fromSegments(eventState.segments)) {
                TimingSegmentFilter segmentFilter = option.getSegmentFilter();
                EventSegment segment = new EventSegment();
                segment.id = segmentFilter.segmentId;
                segment.name = segmentFilter.name;
                segment.startTime = segmentFilter.startTime;
                segment.endTime = segmentFilter.endTime;
                snapshot.segments.add(segment);
            }
            return snapshot;
        });
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServletException(e);
        }
    }

    private String renderPage(TimingTableConfig config) throws ServletException {
        Snapshot snapshot = readEventState();
        // Table drops the event type's modifiers from the data when no modifier type is chosen.
        // They are put back so the page still offers its "Use ..." boxes.
        List<CompClassModifier> modifiers = snapshot.data.event.type.modifiers;
        TimingTable table = TimingTableBuilder.build(config, snapshot.data);
        snapshot.data.event.type.modifiers = modifiers;

        return document(html(
            head(
                meta().withCharset("utf-8"),
                meta().withName("viewport").withContent("width=device-width, initial-scale=1"),
                title(snapshot.title + " - Live Results"),
                style(rawHtml(CSS))
            ),
            body(
                h1(snapshot.title),
                HTMLRenderer.createTable(snapshot.data, table, config, snapshot.minTime, snapshot.maxTime, snapshot.segments),
                script(rawHtml(SCRIPT))
            ).attr("data-sort", toSortParam(config.sorts))
        ));
    }

    private class ResultsServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String page = renderPage(toConfig(req));
            resp.setStatus(HttpStatus.OK_200);
            resp.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.asString());
            resp.getWriter().write(page);
            pagesServed.incrementAndGet();
        }
    }
}
