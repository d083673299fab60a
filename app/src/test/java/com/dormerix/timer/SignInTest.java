/*
 * Tests that a wrong password keeps the sign-in dialog open with an error and stores no token. The
 * dialog is built and its sign-in button fired inside one FX task. The test thread then polls the
 * error label through onFx until the failure text appears or ten seconds pass. Finally it checks
 * the dialog, the callback flag and GlobalState.
 */
package com.dormerix.timer;

import static com.dormerix.timer.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dormerix.stubs.cloud.CloudStandIn;
import com.dormerix.timer.state.GlobalState;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/** The sign-in dialog against the cloud stand-in, started in-process on a free port. */
class SignInTest {
    @TempDir
    static Path dataDir;

    /**
     * Shared by the class. startCloud also points API.instance at its port.
     */
    static CloudStandIn cloud;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.start(dataDir);
        cloud = FxTestSupport.startCloud();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    @Test
    void wrongPasswordShowsAnErrorAndKeepsTheDialog() throws Exception {
        AtomicBoolean signedIn = new AtomicBoolean();
        AtomicReference<Dialog<ButtonType>> dialog = new AtomicReference<>();
        onFx(() -> {
            // The flag records whether the dialog ever called back, and it must stay false.
            dialog.set(DormeRixApplication.showSignIn(() -> signedIn.set(true)));
            ((TextField) dialog.get().getDialogPane().lookup("#sign-in-email")).setText("organiser@example.org");
            ((TextField) dialog.get().getDialogPane().lookup("#sign-in-password")).setText("wrong");
            // The pane's first button type is taken as the sign-in button.
            Button signIn = (Button) dialog.get().getDialogPane().lookupButton(dialog.get().getDialogPane().getButtonTypes().get(0));
            signIn.fire();
        });

        Label error = (Label) dialog.get().getDialogPane().lookup("#sign-in-error");
        long deadline = System.currentTimeMillis() + 10_000;
        AtomicReference<String> text = new AtomicReference<>("");
        // The failure text appears only after the FX task that fired the button has returned, so
        // the label is read on the FX thread every 50 ms. On timeout, the assertion below reports
        // the last text seen.
        while (!text.get().startsWith("Sign-in failed") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            onFx(() -> text.set(error.getText()));
        }

        assertTrue(text.get().contains("Wrong email or password"), text.get());
        AtomicBoolean showing = new AtomicBoolean();
        onFx(() -> showing.set(dialog.get().isShowing()));
        assertTrue(showing.get());
        assertFalse(signedIn.get());
        // A rejected sign-in leaves no token in the global state.
        assertNull(GlobalState.getInstance().token);
        onFx(() -> dialog.get().close());
    }
}
