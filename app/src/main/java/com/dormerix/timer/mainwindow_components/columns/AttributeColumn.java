package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.QuestionSchema;
import com.dormerix.timer.mainwindow_components.cells.TextCellFactory;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.util.ArrayList;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

/**
 * Column for an entry's answer to one of the event type's questions. An entry keeps at most one
 * answer per question.
 */
public class AttributeColumn extends TableColumn<UIEventEntry, String> {
    public AttributeColumn(EventState eventState, QuestionSchema question) {
        super(question.getQuestion());

        setCellFactory(column -> new TextCellFactory<>((entry, value) -> {
            // The list is created on the first answer. An existing answer is overwritten, and a
            // new one is appended only when none matched.
            if (entry.getAttributes() == null) {
                entry.setAttributes(new ArrayList<>(1));
            }
            EntryAttributeSchema attribute = null;
            for (EntryAttributeSchema existing : entry.getAttributes()) {
                if (question.getId().equals(existing.getQuestionId())) {
                    attribute = existing;
                    break;
                }
            }
            if (attribute == null) {
                attribute = new EntryAttributeSchema();
                attribute.setQuestionId(question.getId());
                entry.getAttributes().add(attribute);
            }
            attribute.setValue(value);
            AppEvent.editEventEntry(eventState, entry);
        }));

        // An entry with no attribute list, or no answer for this question, shows an empty string.
        setCellValueFactory(cellData -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                if (cellData.getValue().getAttributes() != null) {
                    for (EntryAttributeSchema attribute : cellData.getValue().getAttributes()) {
                        if (question.getId().equals(attribute.getQuestionId())) {
                            return attribute.getValue();
                        }
                    }
                }
                return "";
            }
        });
    }
}
