/*
 * Turns a built timing table into j2html markup: a filter form followed by one wrapper per table.
 * Each table is drawn either as a wide table or, in mobile mode, as stacked label/value rows. The
 * form holds a select of filter options, each serialized to JSON as its value, and checkboxes
 * whose names match TimingTableConfig fields and whose checked state comes from that config. The
 * config also picks the selected option, through FilterOptionHTML.isSelected, and the sort arrows
 * in headings. All methods are static and share only the Gson instance.
 */
package com.dormerix.timing_core.lib;

import com.google.gson.Gson;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.EventSegment;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.RunResult;

import static j2html.TagCreator.*;

import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.FormTag;
import j2html.tags.specialized.LabelTag;
import j2html.tags.specialized.SpanTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TbodyTag;
import j2html.tags.specialized.TrTag;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class HTMLRenderer {

	/**
	 * A single shared instance turns every FilterOptionHTML into the JSON string used as an
	 * option's value attribute.
	 */
	private static final Gson gson = new Gson();
	
	/**
	 * This overload passes an empty segment list, so the select offers only "All Days" and the
	 * per-day options.
	 */
	public static DivTag createTable(TimingData data, TimingTable timingTable, TimingTableConfig tableConfig, OffsetDateTime minTime, OffsetDateTime maxTime) {
		return HTMLRenderer.createTable(data, timingTable, tableConfig, minTime, maxTime, new ArrayList<>());
	}

	/**
	 * Build the HTML for the timing table, including the filter and option controls.
	 */
    public static DivTag createTable(
    	TimingData data,
    	TimingTable timingTable,
    	TimingTableConfig tableConfig,
    	OffsetDateTime minTime,
    	OffsetDateTime maxTime,
    	List<EventSegment> segments
    ) {

    	// Build the form
        FormTag controls = form()
            .withClass("controls")
            .with(
                div().withId("day-filter").with(
                    select()
                        .attr("name", "filter")
                        .with(
                            each(
	                            getFilterOptions(minTime, maxTime, segments),
	                            (fo) -> option(fo.displayValue)
	                            	.attr("value", gson.toJson(fo))
	                            	.condAttr(fo.isSelected(tableConfig), "selected", "true")
                            )
                        )
                    )
                )
            .with(div().withClass("options").with(getFormOptions(tableConfig, data)))
            ;

        // Add this table's tables
        List<DivTag> tablesDivs = new ArrayList<>(timingTable.tables.size());
        // Each table gets a wrapper div holding one h2 per title, followed by the table itself.
        // Java evaluates both iffElse arguments, so the mobile and the full layout are both built
        // and mobileMode only picks which one is kept.
        for (Table table : timingTable.tables) {
            tablesDivs.add(div().withClass("table-wrapper").with(
                each(table.titles, (String title) -> h2(title)),
                iffElse(tableConfig.mobileMode, createMobileTable(table, tableConfig), createFullTable(table, tableConfig))
            ));
        }

        DivTag tablesDiv = div().withClass("tables").with(tablesDivs);

        // The form always comes before the tables, inside one outer div with no class or id.
        return div().with(controls, tablesDiv);
    }
    
    /**
     * Returns an empty sort-indicator span for a heading. Only the first SortConfig whose type
     * equals this column adds sort-asc or sort-desc, so a later entry for the same column is
     * ignored; a null or non-matching list leaves just the sort class.
     */
    private static SpanTag getSortSpanTag(ColType colType, List<SortConfig> sorts) {
    	if (sorts == null) {
    		return span("").withClass("sort");
    	}
    	for (SortConfig sort : sorts) {
    		if (sort.type == colType) {
    			return span("").withClasses("sort", iffElse(sort.dir == SortDir.ASC, "sort-asc", "sort-desc"));
    		}
    	}
    	return span("").withClass("sort");
    }
    
    /**
     * Builds the select's options in display order: "All Days" first, then one option per calendar
     * day, then one per segment.
     */
    private static List<FilterOptionHTML> getFilterOptions(OffsetDateTime minTime, OffsetDateTime maxTime, List<EventSegment> segments) {
    	List<FilterOptionHTML> result = new ArrayList<>();
    	
    	FilterOptionHTML allOption = new FilterOptionHTML();
    	allOption.type = "all";
    	allOption.displayValue = "All Days";
    	result.add(allOption);
    	
    	if (minTime != null && maxTime != null) {
	    	// Iterate over the days and output options
	        OffsetDateTime checkDay = minTime;
	        // Steps from minTime in whole days while not past maxTime, keeping minTime's clock
	        // time. With minTime on day 1 at 10:00 and maxTime on day 3 at 09:00, the third step
	        // is after maxTime, so only days 1 and 2 appear.
	        while (!checkDay.isAfter(maxTime)) {
	        	FilterOptionHTML fo = new FilterOptionHTML();
	        	fo.type = "date";
	        	fo.displayValue = checkDay.toLocalDate().toString();
	        	fo.filterYear = checkDay.getYear();
	        	fo.filterMonth = checkDay.getMonthValue(); // 1-12
	        	fo.filterDay = checkDay.getDayOfMonth();

	        	result.add(fo);
	        	checkDay = checkDay.plusDays(1);
	        }
    	}
        
        // Add options for segments
        if (segments != null) {
        	// Segment options carry the id and name, plus start and end times as ISO strings or
        	// null when a time is unset; only segmentId decides selection.
        	for (EventSegment segment : segments) {
        		FilterOptionHTML fo = new FilterOptionHTML();
	        	fo.type = "segment";
	        	fo.displayValue = segment.name;
	        	fo.segmentId = segment.id;
	        	fo.segmentName = segment.name;
	        	fo.startTime = segment.startTime != null ? segment.startTime.toString() : null;
	        	fo.endTime = segment.endTime != null ? segment.endTime.toString() : null;
	        	result.add(fo);
        	}
        }

        return result;
    }
    
    /**
     * Builds the option checkboxes. Each input's name equals the TimingTableConfig field it
     * reflects, and that field's current value sets checked.
     */
    private static List<LabelTag> getFormOptions(TimingTableConfig tableConfig, TimingData data) {
        EventType eventType = data.event.type;
        // Add options to form
        List<LabelTag> inputs = new ArrayList<>(7);
        inputs.add(
            label(input()
                .attr("type", "checkbox")
                .attr("name", "shouldScoreByDay")
                .condAttr(tableConfig.shouldScoreByDay, "checked", "true")
                , span("Split by Day")
                )
        );
        inputs.add(
            label(input()
                .attr("type", "checkbox")
                .attr("name", "ignoreNoTime")
                .condAttr(tableConfig.ignoreNoTime, "checked", "true")
                , span("Ignore No Time")
                )
        );
        inputs.add(label(input()
            .attr("type", "checkbox")
            .attr("name", "showRawScoreValues")
            .condAttr(tableConfig.showRawScoreValues, "checked", "true")
            , span("Show Raw Values")
            )
        );
        inputs.add(label(input()
            .attr("type", "checkbox")
            .attr("name", "showVehicle")
            .condAttr(tableConfig.showVehicle, "checked", "true")
            , span("Show Vehicles")
            )
        );
        inputs.add(label(input()
            .attr("type", "checkbox")
            .attr("name", "showOverallPlace")
            .condAttr(tableConfig.showOverallPlace, "checked", "true")
            , span("Show Overall")
            )
        );
        // The 2WD collapse toggle appears only when the event type allows it.
        if (eventType.allow_collapse_2wd_in_results) {
            inputs.add(label(input()
                .attr("type", "checkbox")
                .attr("name", "collapse2wdClasses")
                .condAttr(tableConfig.collapse2wdClasses, "checked", "true")
                , span("Collapse 2WD Classes")
                )
            );
        }

        // The scan stops at the first run result with non-empty split_times; if there is none, the
        // Show Splits toggle is left out entirely.
        boolean showSplitToggle = false;
        for (RunResult r : data.runResults) {
        	if (r.split_times != null && !r.split_times.isEmpty()) {
        		showSplitToggle = true;
        		break;
        	}
        }
        if (showSplitToggle) {
	        inputs.add(label(input()
	            .attr("type", "checkbox")
	            .attr("name", "showSplits")
	            .condAttr(tableConfig.showSplits, "checked", "true")
	            , span("Show Splits")
	            )
	        );
        }

        inputs.add(label(input()
            .attr("type", "checkbox")
            .attr("name", "mobileMode")
            .condAttr(tableConfig.mobileMode, "checked", "true")
            , span("Mobile Mode")
            )
        );

        if (eventType.modifiers != null) {
            // One checkbox per distinct modifier type
            Set<String> modifierTypes = new HashSet<>();
            for (CompClassModifier m : eventType.modifiers) {
                modifierTypes.add(m.type);
            }

            // HashSet order is unspecified, so these checkboxes can appear in any order. A box is
            // checked only when its type equals useModifierType, and each type must be non-null
            // because its label calls toUpperCase.
            for (String modifierType : modifierTypes) {
                inputs.add(label(input()
                    .attr("type", "checkbox")
                    .attr("name", "useModifierType-" + modifierType)
                    .condAttr(Objects.equals(modifierType, tableConfig.useModifierType), "checked", "true")
                    , span("Use " + modifierType.toUpperCase())
                    )
                );
            }
        }

        return inputs;
    }

    /**
     * Wide layout: one th per heading cell, tagged with data-type and holding a div.thc with the
     * label and sort span, then one td per row cell.
     */
    private static TableTag createFullTable(Table table, TimingTableConfig tableConfig) {
    	return table(
            thead(tr(each(table.heading.cells,
                (HeadingCell hc) -> th(
                    div(join(
                        span(hc.content),
                        getSortSpanTag(hc.colType, tableConfig.sorts)
                    )).withClass("thc")
                ).attr("data-type", hc.colType)
            ))),
            tbody(each(table.rows, (Row tr) -> tr(
                each(tr.cells, (Cell tc) -> {
                    // Null content renders as an empty cell; the style attribute is added only
                    // when a colour is set, and colspan only when it is positive.
                    String bgStyle = getCellStyles(tc, "background", "color");
                    return td(iffElse(tc.content != null, tc.content, ""))
                        .withCondStyle(bgStyle != null, bgStyle)
                        .condAttr(tc.colspan > 0, "colspan", String.valueOf(tc.colspan));
                }))
            )));
    }

    /**
     * True only for class, entry number and driver name, the columns folded into the mobile header
     * line instead of getting their own rows.
     */
    private static boolean isRowSepHeading(ColType colType) {
        final ColType rowSepTypes[] = new ColType[]{ ColType.CLASS, ColType.ENTRY_NUMBER, ColType.DRIVER_NAME };
        for (ColType rowSepType : rowSepTypes) {
            if (rowSepType == colType) { return true; }
        }
        return false;
    }

    /**
     * Joins the values of the row-separator columns (class, entry number, driver name) of the row
     */
    private static String createRowSepHeading(HeadingRow headingRow, Row tableRow) {
        StringBuilder sb = new StringBuilder();
        List<HeadingCell> hCells = headingRow.cells;
        // Row cells are matched to heading cells by index. A separator space is added whenever
        // text already exists, even if the value that follows is null: class A, no entry number
        // and driver Bob yield "A  Bob" with two spaces.
        for (int i = 0; i < hCells.size(); ++i) {
            HeadingCell hCell = hCells.get(i);
            if (isRowSepHeading(hCell.colType)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                String value = getRowCellValue(getRowCell(tableRow, i));
                if (value != null) {
                    sb.append(value);
                }
            }
        }
        return sb.toString();
    }

    private static Cell getRowCell(Row row, int colIdx) {
        // Returns null when the row has fewer than colIdx + 1 cells or the cell at that index is
        // null, so short rows are tolerated.
        return row.cells.size() > colIdx && row.cells.get(colIdx) != null ? row.cells.get(colIdx) : null;
    }

    private static String getRowCellValue(Cell cell) {
        return cell != null ? cell.content : null;
    }

    /**
     * Builds inline style declarations for the cell's background and text colours,
     * or null if neither is set.
     */
    public static String getCellStyles(Cell cell, String bgPropName, String fgPropName) {
        // Declarations come background first, then colour, each with a trailing space. Background
        // #fff with colour red gives "background: #fff; color: red; ", and colour alone gives
        // "color: red; ".
        String bgStyle = null;
        if (cell.background != null) {
            bgStyle = bgPropName + ": " + cell.background + "; ";
        }
        if (cell.color != null) {
            if (bgStyle == null) { bgStyle = ""; }
            bgStyle += fgPropName + ": " + cell.color + "; ";
        }
        return bgStyle;
    }

    /**
     * Expands one row into a header tr whose single cell spans both columns, then one label/value
     * tr for each remaining column with a non-null value.
     */
    private static List<TrTag> getMobileRows(HeadingRow headingRow, Row tableRow, TimingTableConfig tableConfig) {
        List<TrTag> rows = new ArrayList<>(10);
        TrTag headerTr = tr(td(createRowSepHeading(headingRow, tableRow)).attr("colspan", 2));
        rows.add(headerTr);

        // If no other column has a value, only the heading row is returned
        boolean hasStuff = false;

        List<HeadingCell> hCells = headingRow.cells;
        for (int i = 0; i < hCells.size(); i++) {
            HeadingCell hc = hCells.get(i);
            if (isRowSepHeading(hc.colType)) { continue; }

            Cell tc = getRowCell(tableRow, i);
            if (tc == null) { continue; }
            String rc = getRowCellValue(tc);
            if (rc == null) { continue; }
            
            hasStuff = true;
            
            String bgStyle = getCellStyles(tc, "background", "color");
            
            rows.add(
                tr(
                    td(div(join(span(hc.content), getSortSpanTag(hc.colType, tableConfig.sorts)))
                        .withClass("thc")),
                    td(rc).withCondStyle(bgStyle != null, bgStyle)
                )
                .attr("data-type", hc.colType)
            );
        }

        // When no value rows were added, a fresh list holding just the header row is returned.
        if (!hasStuff) {
            List<TrTag> headerRows = new ArrayList<>(1);
            headerRows.add(headerTr);
            return headerRows;
        }

        return rows;
    }

    /**
     * The mobile layout has no thead; every row's expanded tr list is appended, in row order, into
     * a single tbody.
     */
    private static TableTag createMobileTable(Table table, TimingTableConfig tableConfig) {
        TableTag result = new TableTag();
        TbodyTag tbody = new TbodyTag();
        List<TrTag> allRows = new ArrayList<>();
        for (Row tr : table.rows) {
            List<TrTag> rows = getMobileRows(table.heading, tr, tableConfig);
            if (rows != null) {
                allRows.addAll(rows);
            }
        }
        return result.with(tbody.with(allRows));
    }

    /**
     * Holds the option data serialized into each option's value. Only the fields for its type are
     * set, and Gson leaves null fields out of the JSON by default.
     */
    private static class FilterOptionHTML {
    	String displayValue;
		String type;
		Integer filterYear;
		Integer filterMonth;
		Integer filterDay;
		Long segmentId;
		String segmentName;
		String startTime;
		String endTime;

    	public boolean isSelected(TimingTableConfig tableConfig) {
			// "All Days" is selected only when neither a date nor a segment filter is set.
			if ("all".equals(this.type)) {
				return tableConfig.dateFilter == null && tableConfig.segmentFilter == null;
			}
			if ("date".equals(this.type)) {
				if (tableConfig.dateFilter == null) {
					return false;
				}
				// A date option matches when year, month and day all equal the date filter's;
				// Objects.equals treats two nulls as equal.
				return Objects.equals(this.filterYear, tableConfig.dateFilter.filterYear) &&
					Objects.equals(this.filterMonth, tableConfig.dateFilter.filterMonth) &&
					Objects.equals(this.filterDay, tableConfig.dateFilter.filterDay);
			}
			if ("segment".equals(this.type)) {
				if (tableConfig.segmentFilter == null) {
		    		return false;
		    	}
		    	// Segments match on id alone; name and times are ignored.
		    	return Objects.equals(this.segmentId, tableConfig.segmentFilter.segmentId);
			}
			// An option of any other type is never selected.
			return false;
		}

    }
}
