package com.dormerix.timer.windows;

import static com.dormerix.timer.windows.FxTestSupport.onFx;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.api.DefaultApi;
import com.dormerix.invoker.ApiClient;
import com.dormerix.model.SignInSchema;
import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.API;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.testharness.NodeActions;
import com.dormerix.timer.testharness.NodeFinder;
import com.dormerix.timer.testharness.TestHarnessModels.NodeSelector;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

class TmpToolsSmokeTest {
    @TempDir static Path dataDir;

    @Test
    void smoke() throws Exception {
        FxTestSupport.start(dataDir);
        CloudStandIn cloud = CloudStandIn.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + cloud.getPort());
        API.instance = new DefaultApi(new ApiClient());
        GlobalState.getInstance().deviceCode = "smoke";
        GlobalState.getInstance().token = API.instance.dormerixApiAuthApiSignIn("smoke", new SignInSchema().email("organiser@example.org").password("autocross")).getToken();
        EventState state = FxTestSupport.newState(1);
        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        onFx(() -> new DownloadWindow(state).download(ended::complete, true));
        System.out.println("download " + ended.get(20, TimeUnit.SECONDS) + " entries=" + state.entries.size() + " runs=" + state.runResults.size() + " classes=" + state.compClasses.size());
        onFx(() -> new MainWindow(state).start());
        Thread.sleep(1500);
        for (String item : List.of("Fun Stats", "Entry Counts", "Run Group Creator", "Bulk Queue Tool", "Recover Deleted Data", "Trim Runs", "Clean Duplicate Entries", "Submit Diagnostics", "Sync From Support", "About")) {
            Set<Window> before = new HashSet<>();
            onFx(() -> {
                before.addAll(Window.getWindows());
                NodeSelector s = new NodeSelector(); s.text = item; s.type = "MenuItem";
                NodeFinder.FoundElement f = NodeFinder.findOne(s);
                NodeActions.execute(f, "click", null);
            });
            Thread.sleep(800);
            onFx(() -> {
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (!before.contains(w) && w instanceof Stage st) {
                        List<String> texts = new ArrayList<>();
                        st.getScene().getRoot().lookupAll(".label").forEach(n -> texts.add(((Label) n).getText()));
                        System.out.println("[" + item + "] -> " + st.getTitle() + " | " + String.join(" / ", texts.subList(0, Math.min(12, texts.size()))).replace('\n', ' '));
                        StageCloseManager.close(st);
                    }
                }
            });
        }
        for (String button : List.of("Last Time Window", "Announcer Window")) {
            Set<Window> before = new HashSet<>();
            onFx(() -> {
                before.addAll(Window.getWindows());
                NodeSelector s = new NodeSelector(); s.text = button; s.type = "Label";
                var f = NodeFinder.findOne(s);
                javafx.scene.Node n = f.getNode();
                while (!(n instanceof javafx.scene.control.Button)) n = n.getParent();
                ((javafx.scene.control.Button) n).fire();
            });
            Thread.sleep(800);
            onFx(() -> {
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (!before.contains(w) && w instanceof Stage st) {
                        List<String> texts = new ArrayList<>();
                        st.getScene().getRoot().lookupAll(".label").forEach(n -> texts.add(((Label) n).getText()));
                        var tv = st.getScene().getRoot().lookup(".table-view");
                        System.out.println("[" + button + "] -> " + st.getTitle() + " | " + String.join(" / ", texts.subList(0, Math.min(8, texts.size()))) + (tv != null ? " rows=" + ((TableView<?>) tv).getItems().size() : ""));
                        StageCloseManager.close(st);
                    }
                }
            });
        }
        onFx(() -> {
            NodeSelector s = new NodeSelector(); s.text = "Run Tests"; s.type = "MenuItem";
            NodeActions.execute(NodeFinder.findOne(s), "click", null);
        });
        Thread.sleep(9000);
        onFx(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage st && "Run Tests".equals(st.getTitle())) {
                    TableView<String[]> tv = (TableView<String[]>) st.getScene().getRoot().lookup(".table-view");
                    for (String[] r : tv.getItems()) System.out.println("  " + String.join(" | ", r));
                    st.getScene().getRoot().lookupAll(".label").forEach(n -> System.out.println("  " + ((Label) n).getText()));
                }
            }
        });
        cloud.stop();
    }
}
