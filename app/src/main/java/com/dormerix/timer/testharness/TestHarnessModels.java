package com.dormerix.timer.testharness;

import java.util.List;

/**
 * The data types the test harness passes around: what to look for, what was found, and a table's
 * contents.
 */
public final class TestHarnessModels {

    private TestHarnessModels() {}

    /**
     * Which nodes or menu items to find. Every field that is set must match; null means any.
     */
    public static final class NodeSelector {
        /** Substring of the stage title. */
        public String stage;
        /** Exact node id. */
        public String id;
        /** Exact simple class name, e.g. "Button". */
        public String type;
        /** Case-sensitive substring of the text. */
        public String text;
        public String cssClass;
        /** Index into the combined result list; out of range gives no result. */
        public Integer index;
    }

    /**
     * A description of a found node or menu item.
     */
    public static final class NodeInfo {
        public String id;
        public String type;
        public String text;
        public String stage;
        public boolean visible;
        public boolean disabled;
        public boolean focused;
        public List<String> cssClasses;
    }

    /**
     * A table's column titles and its rows as text, in column order.
     */
    public static final class TableData {
        public final List<String> columns;
        public final List<List<String>> rows;

        public TableData(List<String> columns, List<List<String>> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }
}
