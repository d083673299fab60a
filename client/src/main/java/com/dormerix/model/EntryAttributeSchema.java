/*
 * Binds a question id and its answer to the JSON keys question_id and value through Gson, with
 * fluent setters that return this. The answer is always a String, so a numeric or yes/no answer
 * travels as text and its meaning rests with whoever reads it.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * An entry's answer to one event-type question.
 */
public class EntryAttributeSchema {
    @SerializedName("question_id")
    private Long questionId;

    @SerializedName("value")
    private String value;

    public EntryAttributeSchema() {
    }

    public EntryAttributeSchema questionId(Long questionId) {
        this.questionId = questionId;
        return this;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public EntryAttributeSchema value(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
