/*
 * Carries out one named test-harness action, such as click, setText, select, commitEdit, snapshot
 * or type, on an element found by NodeFinder, and returns a text message describing what was done.
 * execute sends menu items to a path that supports only click. Every other element goes to a
 * switch over the action name, where each case checks the node's type before acting. Unknown
 * actions and unsuitable node types end in IllegalArgumentException, and bad numbers end in
 * NumberFormatException, its subclass.
 */
package com.dormerix.timer.testharness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.imageio.ImageIO;

/**
 * Executes UI actions on discovered nodes.
 */
public final class NodeActions {

    private NodeActions() {}

    /**
     * Execute an action on a found element.
     *
     * @return a human-readable result message
     */
    public static String execute(NodeFinder.FoundElement element, String action, String value) {
        // Dispatch relies on FoundElement holding a menu item or a node but not both, and menu
        // items are checked first.
        if (element.isMenuItem()) {
            return executeOnMenuItem(element.getMenuItem(), action);
        }
        return executeOnNode(element.getNode(), action, value);
    }

    private static String executeOnMenuItem(MenuItem menuItem, String action) {
        return switch (action) {
            case "click" -> {
                menuItem.fire();
                yield "Fired MenuItem: " + menuItem.getText();
            }
            // Every action other than click, including setText or select, is rejected for menu
            // items.
            default -> throw new IllegalArgumentException("Unsupported action '" + action + "' for MenuItem");
        };
    }

    private static String executeOnNode(Node node, String action, String value) {
        return switch (action) {
            case "click" -> {
                if (node instanceof ButtonBase button) {
                    button.fire();
                    yield "Fired button: " + button.getText();
                } else if (node instanceof Hyperlink link) {
                    link.fire();
                    yield "Fired hyperlink: " + link.getText();
                } else {
                    throw new IllegalArgumentException("Cannot click node of type " + node.getClass().getSimpleName());
                }
            }
            case "setText" -> {
                if (node instanceof TextInputControl tic) {
                    tic.setText(value);
                    // Fire action handler if it's a TextField with onAction
                    if (node instanceof TextField tf && tf.getOnAction() != null) {
                        // The handler is called directly rather than fired as an event through the
                        // scene, so filters and other handlers on the field never see it. This has
                        // the effect of pressing Enter after typing.
                        tf.getOnAction().handle(new ActionEvent(tf, tf));
                    }
                    yield "Set text to: " + value;
                } else {
                    throw new IllegalArgumentException("Cannot setText on node of type " + node.getClass().getSimpleName());
                }
            }
            case "clear" -> {
                if (node instanceof TextInputControl tic) {
                    tic.clear();
                    yield "Cleared text field";
                } else {
                    throw new IllegalArgumentException("Cannot clear node of type " + node.getClass().getSimpleName());
                }
            }
            case "select" -> {
                if (node instanceof ComboBox<?> combo) {
                    @SuppressWarnings("unchecked")
                    ComboBox<Object> cb = (ComboBox<Object>) combo;
                    // Items are compared by toString against the exact value, the first match
                    // wins, and null items are skipped. A yield inside the loop ends the whole
                    // case, so the throw below runs only when nothing matched.
                    for (Object item : cb.getItems()) {
                        if (item != null && item.toString().equals(value)) {
                            cb.getSelectionModel().select(item);
                            yield "Selected ComboBox item: " + value;
                        }
                    }
                    throw new IllegalArgumentException("ComboBox item not found: " + value);
                } else if (node instanceof ListView<?> list) {
                    // ListView and TableView take a zero-based index. Non-numeric text throws
                    // NumberFormatException, which is itself an IllegalArgumentException.
                    int index = Integer.parseInt(value);
                    list.getSelectionModel().select(index);
                    yield "Selected ListView index: " + index;
                } else if (node instanceof TableView<?> table) {
                    int index = Integer.parseInt(value);
                    table.getSelectionModel().select(index);
                    yield "Selected TableView row: " + index;
                } else {
                    throw new IllegalArgumentException("Cannot select on node of type " + node.getClass().getSimpleName());
                }
            }
            case "check" -> {
                if (node instanceof CheckBox cb) {
                    cb.setSelected(true);
                    yield "Checked checkbox";
                } else {
                    throw new IllegalArgumentException("Cannot check node of type " + node.getClass().getSimpleName());
                }
            }
            case "uncheck" -> {
                if (node instanceof CheckBox cb) {
                    cb.setSelected(false);
                    yield "Unchecked checkbox";
                } else {
                    throw new IllegalArgumentException("Cannot uncheck node of type " + node.getClass().getSimpleName());
                }
            }
            case "commitEdit" -> {
                if (node instanceof TableView<?> table) {
                    // value has the form row:columnTitle:newValue, and the limit of 3 keeps any
                    // colons in the new value. For example, "2:Name:a:b" gives row 2, column Name
                    // and value "a:b". A value with fewer than three parts fails with
                    // ArrayIndexOutOfBoundsException.
                    String[] parts = value.split(":", 3);
                    int rowIndex = Integer.parseInt(parts[0]);
                    String columnTitle = parts[1];
                    String newValue = parts[2];
                    // The literal text null stands for a null cell value, so the string "null"
                    // itself can never be committed.
                    if ("null".equals(newValue)) {
                        newValue = null;
                    }
                    @SuppressWarnings("unchecked")
                    TableView<Object> tv = (TableView<Object>) table;
                    TableColumn<Object, String> targetColumn = null;
                    // Only top-level columns are searched, by exact header text, and the first
                    // match is taken. The chosen column is then treated as holding String values
                    // without any check.
                    for (TableColumn<?, ?> col : tv.getColumns()) {
                        if (col.getText().equals(columnTitle)) {
                            @SuppressWarnings("unchecked")
                            TableColumn<Object, String> typed = (TableColumn<Object, String>) col;
                            targetColumn = typed;
                            break;
                        }
                    }
                    if (targetColumn == null) {
                        throw new IllegalArgumentException("No column titled: " + columnTitle);
                    }
                    EventHandler<CellEditEvent<Object, String>> handler = targetColumn.getOnEditCommit();
                    if (handler == null) {
                        throw new IllegalArgumentException("Column has no onEditCommit: " + columnTitle);
                    }
                    // The event is built by hand and passed straight to the commit handler. No
                    // cell enters edit mode, and any change to the row's data is left to that
                    // handler.
                    TablePosition<Object, String> position = new TablePosition<>(tv, rowIndex, targetColumn);
                    CellEditEvent<Object, String> event = new CellEditEvent<>(
                            tv, position, TableColumn.editCommitEvent(), newValue);
                    handler.handle(event);
                    yield "Committed edit on row " + rowIndex + " column " + columnTitle;
                } else {
                    throw new IllegalArgumentException("Cannot commitEdit on node of type " + node.getClass().getSimpleName());
                }
            }
            case "scrollTo" -> {
                if (node instanceof TableView<?> table) {
                    int index = Integer.parseInt(value);
                    table.scrollTo(index);
                    yield "Scrolled to row: " + index;
                } else {
                    throw new IllegalArgumentException("Cannot scrollTo on node of type " + node.getClass().getSimpleName());
                }
            }
            case "focus" -> {
                node.requestFocus();
                yield "Focused node of type " + node.getClass().getSimpleName();
            }
            case "snapshot" -> {
                // Null parameters select the default snapshot settings. snapshot must run on the
                // JavaFX Application Thread.
                WritableImage image = node.snapshot(null, null);
                int w = (int) Math.round(image.getWidth());
                int h = (int) Math.round(image.getHeight());
                BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                PixelReader pr = image.getPixelReader();
                // Pixels are copied one by one as ARGB ints into an AWT image so that ImageIO can
                // encode it as PNG.
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        bi.setRGB(px, py, pr.getArgb(px, py));
                    }
                }
                try {
                    File out = new File(value);
                    File parent = out.getParentFile();
                    // value is the output path. A bare file name has no parent, so directories are
                    // created only for paths that name one.
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    ImageIO.write(bi, "png", out);
                } catch (IOException e) {
                    // Wrapping the IOException keeps this action's failures in the same exception
                    // type as the other actions.
                    throw new IllegalArgumentException("Failed to write snapshot to " + value + ": " + e.getMessage());
                }
                yield "Wrote snapshot (" + w + "x" + h + ") to " + value;
            }
            case "type" -> {
                for (char c : value.toCharArray()) {
                    KeyCode kc;
                    if (c == ' ') {
                        kc = KeyCode.SPACE;
                    } else {
                        // Key codes are looked up by the name of the upper-cased character, so 'a'
                        // and 'A' both map to KeyCode.A. Characters with no matching name give
                        // null and are skipped, yet the result message still shows the full value.
                        kc = KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(c)));
                    }
                    if (kc != null) {
                        // Shift is reported only for upper-case letters.
                        boolean shift = Character.isUpperCase(c);
                        node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, String.valueOf(c), String.valueOf(c),
                                kc, shift, false, false, false));
                        // Each character is sent as pressed, then typed, then released, and the
                        // typed event carries KeyCode.UNDEFINED as JavaFX key-typed events do. The
                        // events go only to this node, whether or not it has focus.
                        node.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), String.valueOf(c),
                                KeyCode.UNDEFINED, shift, false, false, false));
                        node.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, String.valueOf(c), String.valueOf(c),
                                kc, shift, false, false, false));
                    }
                }
                yield "Typed: " + value;
            }
            default -> throw new IllegalArgumentException("Unknown action: " + action);
        };
    }
}
