/*
 * Maps one question object from JSON: a numeric id and its text under the key "question". The
 * fluent id and question methods return this, so both can be set in one chain, and either field
 * stays null when its key is missing.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A question of the event type that each entry may answer.
 */
public class QuestionSchema {
    @SerializedName("id")
    private Long id;

    @SerializedName("question")
    private String question;

    public QuestionSchema() {
    }

    public QuestionSchema id(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public QuestionSchema question(String question) {
        this.question = question;
        return this;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
