/*
 * Turns key events on a scene into shortcut callbacks. Filters record modifier presses with
 * timestamps on KEY_PRESSED. On KEY_RELEASED the released key is stamped into pressedKeys, keys
 * released more than MAX_DELAY earlier are dropped, and each registered shortcut is checked
 * against both maps. At most one matching callback runs per release, and a matched release is
 * consumed. The same shortcut list also builds toolbar buttons and the status bar text.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.EmptyCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

public class ShortcutManager {

    private final Scene scene;
    /**
     * Kept in add order, which sets the status bar order and breaks ties between matching
     * shortcuts with equal name lengths.
     */
    private final List<Shortcut> shortcuts = new ArrayList<>(4);
    private static final KeyCombination ENTER_COMBO = new KeyCodeCombination(KeyCode.ENTER);
    private static final KeyCombination ESCAPE_COMBO = new KeyCodeCombination(KeyCode.ESCAPE);

    /**
     * When false and a TextField or TextArea has focus, only Enter and Escape releases reach
     * shortcut matching.
     */
    private boolean allowHandleInTextInputs = false;

    private boolean isEnabled = true;

    // If someone presses alt, ctrl and a, the following will be in the
    // pressedModifiers map:
    //    ALT, CONTROL
    // and the following will be in the pressedKeys map:
    //    A
    // The values are the times the events were seen, in milliseconds.

    private final Map<KeyCode, Long> pressedModifiers = new HashMap<>();
    private final Map<KeyCode, Long> pressedKeys = new HashMap<>(); // For example, 'Q','R', etc.
    private static final long MAX_DELAY = 100; // In milliseconds. Keys released within this time of each
                                               // other count as part of the same combo.


    public ShortcutManager(Scene scene) {
        this.scene = scene;
        // Event filters run before handlers on the focused node, so the manager sees each key
        // before a text input does, and consume() on a release stops it there.
        this.scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            handleKeyPressed(event);
        });
        this.scene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            handleKeyReleased(event);
        });
    }

    private void handleKeyPressed(KeyEvent event) {
        if (!this.isEnabled) { return; }

        KeyCode code = event.getCode();
        if (code == KeyCode.ALT || code == KeyCode.SHIFT || code == KeyCode.CONTROL) {
            long now = System.currentTimeMillis();
            // Auto-repeat presses overwrite the timestamp; modifier entries are never aged out,
            // only removed when that key is released.
            this.pressedModifiers.put(event.getCode(), now);
        }
    }

    private void handleKeyReleased(KeyEvent event) {
        // A modifier released while disabled is cleared too, so it is not held once enabled again.
        if (!this.isEnabled) { this.pressedModifiers.remove(event.getCode()); return; }
 
        // Don't handle shortcuts if there is a focus on text input
        if (!this.allowHandleInTextInputs) {
            Object focusOwner = this.scene.getFocusOwner();
            if (focusOwner instanceof TextArea || focusOwner instanceof TextField) {
                // Any other key is dropped here, still clearing it from the held modifiers so it
                // cannot stick.
                if (!ENTER_COMBO.match(event) && !ESCAPE_COMBO.match(event)) {
                    this.pressedModifiers.remove(event.getCode());
                    return;
                }
            }
        }

        long now = System.currentTimeMillis();
        
        // Remove old pressed keys from consideration
        this.pressedKeys.entrySet().removeIf(entry -> {
            long deltaMS = now - entry.getValue();
            // Strictly greater, so a key released exactly 100 ms earlier still counts. Example: Q
            // released at 1000 and R at 1080 are both present on R's release; on a release at
            // 1150, Q is dropped (150 > 100) but R is kept (70).
            return deltaMS > MAX_DELAY;
        });

        // Add this press to the pressed keys list
        this.pressedKeys.put(event.getCode(), now);

        List<Shortcut> tryShortcuts = new ArrayList<>(0);
        for (Shortcut shortcut : shortcuts) {
            // Several shortcuts can match one release, for example "A" and "Ctrl+A" while Ctrl is
            // held.
            if (matchShortcut(shortcut.combination, event)) {
                tryShortcuts.add(shortcut);
            }
        }

        if (!tryShortcuts.isEmpty()) {
            // Try the longest-name shortcut first
            event.consume();
            // Negating the length sorts longest first, and List.sort is stable, so equal lengths
            // keep registration order. In the "A" versus "Ctrl+A" case, the longer name wins.
            tryShortcuts.sort(Comparator.comparingInt((Shortcut a) -> a.combination.getName().length() * -1));
            // Only this callback runs; the others are discarded.
            tryShortcuts.get(0).cb.call();

            // Clear the pressed keys
            this.pressedKeys.clear();
        }

        // This runs on every enabled path that reaches matching, so releasing a modifier on its
        // own also clears it. Its own release was stamped into pressedKeys above.
        this.pressedModifiers.remove(event.getCode());
    }

    private boolean matchShortcut(KeyCombination combination, KeyEvent event) {
        // The key only needs a recent release, not this event. For Ctrl+A, releasing A before Ctrl
        // matches. Releasing Ctrl first removes it from pressedModifiers, so the later A release
        // fails.
        if (combination instanceof KeyCodeCombination cc) {
            if (!this.pressedKeys.containsKey(cc.getCode())) {
                return false;
            }

            // Only DOWN requirements are checked, so a held modifier the combination does not
            // require never blocks a match.
            if (combination.getAlt() == KeyCombination.ModifierValue.DOWN) {
                if (!this.pressedModifiers.containsKey(KeyCode.ALT)) {
                    return false;
                }
            }

            if (combination.getControl() == KeyCombination.ModifierValue.DOWN) {
                if (!this.pressedModifiers.containsKey(KeyCode.CONTROL)) {
                    return false;
                }
            }

            if (combination.getShift() == KeyCombination.ModifierValue.DOWN) {
                if (!this.pressedModifiers.containsKey(KeyCode.SHIFT)) {
                    return false;
                }
            }
            return true;
        }

        // Other combinations, such as character ones, match the released key itself.
        return combination.match(event);
    }

    public void setAllowHandleInTextInputs(boolean allow) {
        this.allowHandleInTextInputs = allow;
    }

    /**
     * Turning this off doesn't affect buttons from createButton, whose actions call the callback
     * directly.
     */
    public void setEnabled(boolean shouldEnable) {
        this.isEnabled = shouldEnable;
    }

    public void add(Shortcut shortcut) {
        this.shortcuts.add(shortcut);
    }

    /**
     * Delegates with showInShortcutsToolbar set to true.
     */
    public Button createButton(KeyCombination combination, String name, EmptyCallback cb) {
        return createButton(combination, name, cb, true);
    }

    public Button createButton(KeyCombination combination, String name, EmptyCallback cb, boolean showInShortcutsToolbar) {
        this.add(new Shortcut(combination, name, cb, showInShortcutsToolbar));
        // Uses the same "[name] label" form as getLabel.
        Button button = new Button(String.format("[%s] %s", combination.getName(), name));
        button.setOnAction(event -> {
            cb.call();
        });
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button is never narrower than
        // its text.
        button.setMinWidth(Double.NEGATIVE_INFINITY);
        return button;
    }

    /**
     * With no visible shortcuts this returns "". For A/Add and B/Back it gives "Shortcuts:   [A]
     * Add      [B] Back": the trailing three spaces plus the next leading three make six between
     * entries.
     */
    public String getLabel() {
        StringBuilder builder = new StringBuilder();
        List<Shortcut> showShortcuts = new ArrayList<>(this.shortcuts.size());
        for (Shortcut shortcut : this.shortcuts) {
            if (shortcut.showInShortcutsToolbar) {
                showShortcuts.add(shortcut);
            }
        }
        if (!showShortcuts.isEmpty()) {
            builder.append("Shortcuts:");
            for (int i=0; i<showShortcuts.size(); i++) {
                Shortcut shortcut = showShortcuts.get(i);
                boolean isLast = i == showShortcuts.size() - 1;
                builder.append("   [");
                builder.append(shortcut.combination.getName());
                builder.append("] ");
                builder.append(shortcut.name);
                if (!isLast) {
                    builder.append("   ");
                }
            }
        }
        return builder.toString();
    }

    public HBox createStatusBar() {
        HBox statusBar = new HBox();
        statusBar.setPadding(new Insets(5, 10, 5, 10));
        statusBar.setStyle("-fx-background-color: #EEE;");

        // Read once, so shortcuts added after this call don't appear. The tooltip repeats the full
        // text in case the label is cut off.
        String labelValue = getLabel();
        Label label = new Label(labelValue);
        label.setTooltip(new Tooltip(labelValue));

        statusBar.getChildren().add(label);
        return statusBar;
    }

    /**
     * Represents a shortcut that can be triggered by the user.
     */
    public static class Shortcut {
        /**
         * These fields are package-private and read directly by the manager.
         */
        KeyCombination combination;
        String name;
        EmptyCallback cb;
        boolean showInShortcutsToolbar; // If true, it is listed in the shortcuts status bar.

        public Shortcut(KeyCombination combination, String name, EmptyCallback cb, boolean showInShortcutsToolbar) {
            this.combination = combination;
            this.name = name;
            this.cb = cb;
            this.showInShortcutsToolbar = showInShortcutsToolbar;
        }

        public Shortcut(KeyCombination combination, String name, EmptyCallback cb) {
            this(combination, name, cb, true);
        }
    }
}
