package com.dormerix.timer;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.SignInResponseSchema;
import com.dormerix.model.SignInSchema;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.windows.MainWindow;
import com.dormerix.timer.windows.SelectEventWindow;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.media.Media;
import javafx.stage.Stage;

/**
 * The program: signs in to the cloud when no token is saved, lets the user pick an event, then
 * opens the event's main window. The device code is made once and kept with the token in
 * GlobalState. Closing the sign-in dialog or the event list before an event is open quits, and so
 * does closing the last main window (StageCloseManager).
 */
public class DormeRixApplication extends Application {
    /**
     * The sound the timers play for a finish; null when it could not be loaded (the timers beep
     * instead).
     */
    public static Media dingSound;

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * The launcher's stage is not used: every window gets its own stage from StageProvider.
     */
    @Override
    public void start(Stage primaryStage) {
        URL sound = DormeRixApplication.class.getResource("/sounds/ding.wav");
        try {
            dingSound = sound != null ? new Media(sound.toExternalForm()) : null;
        } catch (RuntimeException e) {
            Logger.log("DormeRixApplication", "Could not load the ding sound: " + e.getMessage());
        }

        startSession();
    }

    /**
     * The program ends with its JavaFX part; the cloud client's idle threads would keep it running
     * for a minute.
     */
    @Override
    public void stop() {
        System.exit(0);
    }

    /**
     * Sign-in when there is no token, then the event list; the chosen event opens in a main
     * window.
     */
    static public void startSession() {
        if (GlobalState.getInstance().token == null) {
            showSignIn(DormeRixApplication::selectEvent);
        } else {
            selectEvent();
        }
    }

    static private void selectEvent() {
        new SelectEventWindow(state -> new MainWindow(state).start()).showWindow();
    }

    /**
     * Shows the sign-in dialog and returns it. The dialog stays open until the cloud accepts the
     * email and password; a refusal or a failed call is shown in the dialog. On success the token
     * is saved, the dialog closes and onSignedIn runs. Cancel only closes the dialog.
     */
    static public Dialog<ButtonType> showSignIn(EmptyCallback onSignedIn) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Race Timing - Sign In");
        dialog.setHeaderText("Sign in with your organiser account");

        ButtonType signInButtonType = new ButtonType("Sign In", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(signInButtonType, ButtonType.CANCEL);

        TextField emailField = new TextField();
        emailField.setId("sign-in-email");
        emailField.setPromptText("Email");
        PasswordField passwordField = new PasswordField();
        passwordField.setId("sign-in-password");
        passwordField.setPromptText("Password");
        Label errorLabel = new Label();
        errorLabel.setId("sign-in-error");
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(320);
        errorLabel.setStyle("-fx-text-fill: #b00020;");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        grid.addRow(0, new Label("Email:"), emailField);
        grid.addRow(1, new Label("Password:"), passwordField);
        grid.add(errorLabel, 0, 2, 2, 1);
        dialog.getDialogPane().setContent(grid);

        Button signInButton = (Button) dialog.getDialogPane().lookupButton(signInButtonType);
        signInButton.addEventFilter(ActionEvent.ACTION, event -> {
            // The dialog closes only once the server has accepted the sign-in.
            event.consume();
            signInButton.setDisable(true);
            errorLabel.setText("Signing in...");

            GlobalState globalState = GlobalState.getInstance();
            if (globalState.deviceCode == null) {
                globalState.deviceCode = UUID.randomUUID().toString();
                globalState.save();
            }

            SignInSchema body = new SignInSchema().email(emailField.getText().trim()).password(passwordField.getText());
            ApiCallback<SignInResponseSchema> callback = new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        errorLabel.setText(e.getCode() == 0 ? "The server could not be reached: " + e.getMessage() : "Sign-in failed: " + e.getMessage());
                        signInButton.setDisable(false);
                    });
                }

                @Override
                public void onSuccess(SignInResponseSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        globalState.token = result.getToken();
                        globalState.save();
                        // The next window opens before this one closes, so the program never
                        // has no window (it would quit).
                        onSignedIn.call();
                        dialog.setResult(signInButtonType);
                        dialog.close();
                    });
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            };
            try {
                API.instance.dormerixApiAuthApiSignInAsync(globalState.deviceCode, body, callback);
            } catch (ApiException e) {
                callback.onFailure(e, e.getCode(), null);
            }
        });

        dialog.show();
        return dialog;
    }
}
