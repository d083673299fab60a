/*
 * Searches every open window's scene graph, plus the menus of any menu bars in it, for elements
 * matching a NodeSelector, and wraps each hit in a FoundElement. find gathers stages from
 * getAllStages and filters them by title. It then walks each root twice, once over nodes and once
 * over menu-bar items, which are not scene nodes, and only after that applies the optional index.
 * Selector fields combine as an AND, and a field left null places no constraint.
 */
package com.dormerix.timer.testharness;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.testharness.TestHarnessModels.NodeInfo;
import com.dormerix.timer.testharness.TestHarnessModels.NodeSelector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runtime node discovery for the test harness.
 */
public final class NodeFinder {

    private NodeFinder() {}

    /**
     * Collect all open Stages from both the internal StageProvider registry
     * and JavaFX's global Window.getWindows() list. The union catches
     * stages not registered in StageProvider.
     */
    public static Set<Stage> getAllStages() {
        // The LinkedHashSet drops stages found in both sources and keeps StageProvider's stages
        // first, followed by any further windows in Window.getWindows order. Windows that are not
        // Stages, such as popups, are left out.
        Set<Stage> stages = new LinkedHashSet<>(StageProvider.getOpenStages());
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage s) stages.add(s);
        }
        return stages;
    }

    /**
     * Find all nodes and menu items matching the given selector across all open stages.
     */
    public static List<FoundElement> find(NodeSelector selector) {
        List<FoundElement> results = new ArrayList<>();

        for (Stage stage : getAllStages()) {
            if (selector.stage != null && !matchesStage(stage, selector.stage)) continue;
            if (stage.getScene() == null || stage.getScene().getRoot() == null) continue;

            Parent root = stage.getScene().getRoot();
            // Within each stage, all matching nodes come before all matching menu items, and
            // stages follow getAllStages order. This order decides which element an index or
            // findOne picks.
            collectFromNode(root, stage, selector, results);
            collectFromMenuBars(root, stage, selector, results);
        }

        if (selector.index != null) {
            // index counts across the combined results of all stages. With three matches, index 1
            // returns only the second, while index 3 or -1 returns an empty list.
            if (selector.index >= 0 && selector.index < results.size()) {
                FoundElement single = results.get(selector.index);
                List<FoundElement> singleResult = new ArrayList<>();
                singleResult.add(single);
                return singleResult;
            }
            return new ArrayList<>();
        }

        return results;
    }

    /**
     * Find the first node matching the selector. Returns null if none found.
     */
    public static FoundElement findOne(NodeSelector selector) {
        List<FoundElement> results = find(selector);
        // Without an index this returns the first match in find's order. With an index it returns
        // that one match, or null if the index is out of range.
        return results.isEmpty() ? null : results.get(0);
    }

    // --- Internal traversal ---

    private static void collectFromNode(Node node, Stage stage, NodeSelector selector,
                                         List<FoundElement> out) {
        // The walk is pre-order and depth-first, so a parent is recorded before its children. A
        // MenuBar can itself match here, since it is a node.
        if (matchesSelector(node, selector)) {
            out.add(new FoundElement(node, stage));
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectFromNode(child, stage, selector, out);
            }
        }
    }

    private static void collectFromMenuBars(Parent root, Stage stage,
                                             NodeSelector selector, List<FoundElement> out) {
        collectMenuBarsRecursive(root, stage, selector, out);
    }

    private static void collectMenuBarsRecursive(Node node, Stage stage,
                                                  NodeSelector selector, List<FoundElement> out) {
        // Menu items are not scene-graph children, so menu bars have to be found by walking the
        // tree and their menus expanded separately.
        if (node instanceof MenuBar menuBar) {
            for (Menu menu : menuBar.getMenus()) {
                collectFromMenu(menu, stage, selector, out);
            }
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectMenuBarsRecursive(child, stage, selector, out);
            }
        }
    }

    private static void collectFromMenu(MenuItem menuItem, Stage stage,
                                         NodeSelector selector, List<FoundElement> out) {
        // Each Menu is tested as an item itself before its entries are walked, so submenus and
        // their contents are all reached.
        if (matchesMenuItemSelector(menuItem, selector)) {
            out.add(new FoundElement(menuItem, stage));
        }
        if (menuItem instanceof Menu menu) {
            for (MenuItem child : menu.getItems()) {
                collectFromMenu(child, stage, selector, out);
            }
        }
    }

    // --- Matching ---

    private static boolean matchesSelector(Node node, NodeSelector sel) {
        if (sel.id != null && !sel.id.equals(node.getId())) return false;
        // type is compared exactly with the runtime class's simple name, so "Button" does not
        // match a subclass. text is a case-sensitive substring test, and nodes without text never
        // match when text is set.
        if (sel.type != null && !node.getClass().getSimpleName().equals(sel.type)) return false;
        if (sel.text != null) {
            String nodeText = getNodeText(node);
            if (nodeText == null || !nodeText.contains(sel.text)) return false;
        }
        if (sel.cssClass != null && !node.getStyleClass().contains(sel.cssClass)) return false;
        return true;
    }

    private static boolean matchesMenuItemSelector(MenuItem menuItem, NodeSelector sel) {
        if (sel.id != null && !sel.id.equals(menuItem.getId())) return false;
        if (sel.type != null && !menuItem.getClass().getSimpleName().equals(sel.type)) return false;
        if (sel.text != null) {
            String menuText = menuItem.getText();
            if (menuText == null || !menuText.contains(sel.text)) return false;
        }
        if (sel.cssClass != null && !menuItem.getStyleClass().contains(sel.cssClass)) return false;
        return true;
    }

    /**
     * Stages with no title never match a title filter.
     */
    private static boolean matchesStage(Stage stage, String stageTitle) {
        String title = stage.getTitle();
        return title != null && title.contains(stageTitle);
    }

    /**
     * Only Labeled controls and text inputs report text; all other nodes return null.
     */
    static String getNodeText(Node node) {
        if (node instanceof Labeled labeled) return labeled.getText();
        if (node instanceof TextInputControl tic) return tic.getText();
        return null;
    }

    /**
     * Holds a reference to a found Node or MenuItem plus metadata.
     */
    public static final class FoundElement {
        private final Node node;
        private final MenuItem menuItem;
        private final Stage ownerStage;

        /**
         * Each constructor sets one of node and menuItem and leaves the other null. isNode,
         * isMenuItem and NodeActions.execute depend on this.
         */
        FoundElement(Node node, Stage ownerStage) {
            this.node = node;
            this.menuItem = null;
            this.ownerStage = ownerStage;
        }

        FoundElement(MenuItem menuItem, Stage ownerStage) {
            this.node = null;
            this.menuItem = menuItem;
            this.ownerStage = ownerStage;
        }

        public boolean isNode() { return node != null; }
        public boolean isMenuItem() { return menuItem != null; }
        public Node getNode() { return node; }
        public MenuItem getMenuItem() { return menuItem; }
        public Stage getOwnerStage() { return ownerStage; }

        public NodeInfo toNodeInfo() {
            NodeInfo info = new NodeInfo();
            if (node != null) {
                info.id = node.getId();
                info.type = node.getClass().getSimpleName();
                info.text = getNodeText(node);
                // Visibility here means the node's own flag plus being attached to a scene. Hidden
                // ancestors are not checked.
                info.visible = node.isVisible() && node.getScene() != null;
                info.disabled = node.isDisabled();
                info.focused = node.isFocused();
                // The style classes are copied, so later changes on the node do not alter the
                // returned info.
                info.cssClasses = new ArrayList<>(node.getStyleClass());
            } else if (menuItem != null) {
                info.id = menuItem.getId();
                info.type = menuItem.getClass().getSimpleName();
                info.text = menuItem.getText();
                info.visible = menuItem.isVisible();
                info.disabled = menuItem.isDisable();
                // Menu items are never reported as focused.
                info.focused = false;
                info.cssClasses = new ArrayList<>(menuItem.getStyleClass());
            }
            if (ownerStage != null) {
                info.stage = ownerStage.getTitle();
            }
            return info;
        }
    }
}
