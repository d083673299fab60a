package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One entry's row. Its cells line up with the heading cells by index.
 */
public class Row {
    public List<Cell> cells = new ArrayList<>();
    public Entry entry;
    public int total_scorable_time;     // the time the row is ranked by

    public Cell placeClassCell;
    public Cell placeOverallCell;
    public Cell diffCell;
    public Cell diffOverallCell;

    /**
     * Compares rows by the sortable values of the first column of each SortConfig's type, in list
     * order, so later configs break ties. Missing cells and values go last in either direction, and
     * types with no column are skipped.
     */
    public static Comparator<Row> getComparator(HeadingRow heading, List<SortConfig> sorts) {
        Comparator<Row> result = (a, b) -> 0;
        for (SortConfig sort : sorts) {
            int col = -1;
            for (int i = 0; i < heading.cells.size(); i++) {
                if (heading.cells.get(i).colType == sort.type) {
                    col = i;
                    break;
                }
            }
            if (col == -1) {
                continue;
            }
            final int index = col;
            final boolean desc = sort.dir == SortDir.DESC;
            result = result.thenComparing((a, b) -> compareValues(a.getSortableValue(index), b.getSortableValue(index), desc));
        }
        return result;
    }

    private Object getSortableValue(int index) {
        Cell cell = index < cells.size() ? cells.get(index) : null;
        return cell != null ? cell.sortableValue : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b, boolean desc) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        int c = ((Comparable) a).compareTo(b);
        return desc ? -c : c;
    }
}
