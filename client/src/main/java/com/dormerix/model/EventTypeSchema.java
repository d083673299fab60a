/*
 * Carries an event type's configuration as Gson reads it: names, nested lists of classes,
 * modifiers and default questions, and a set of scoring flags and numbers, each bound to a
 * snake_case key. Every field has a fluent setter that returns this, a getter and a setter, and
 * lists are stored by reference. This class only holds values; none of the rules the fields name
 * are applied here, and no combination of flags is checked, so both DNF-related settings can be
 * set at once. Boolean and Integer fields are boxed, so an absent key gives null, not false or
 * zero.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The event type: its classes, modifiers and scoring rules.
 */
public class EventTypeSchema {
    @SerializedName("name")
    private String name;

    /**
     * Separate from name and never derived from it; either can be null on its own.
     */
    @SerializedName("name_short")
    private String nameShort;

    /**
     * Gson fills this from the classes array. An empty array gives an empty list, and an absent
     * key gives null.
     */
    @SerializedName("classes")
    private List<GetCompClassSchema> classes;

    /**
     * Built the same way as classes, from the modifiers array, and independent of it: nothing here
     * links a modifier to a class.
     */
    @SerializedName("modifiers")
    private List<ClassModifierSchema> modifiers;

    /**
     * A nullable Boolean, so code that unboxes it into a boolean throws NullPointerException when
     * the key was missing.
     */
    @SerializedName("allows_co_driver")
    private Boolean allowsCoDriver;

    /**
     * A String passed through as is; no set of allowed formats is enforced here.
     */
    @SerializedName("run_result_format")
    private String runResultFormat;

    /**
     * Kept apart from runResultFormat; nothing here checks that the two agree.
     */
    @SerializedName("run_time_format")
    private String runTimeFormat;

    /**
     * May be null; it is also independent of scoringDnfUseSlowestTimeInClass, and this class does
     * not reconcile the two.
     */
    @SerializedName("no_time_means_slowest_in_class")
    private Boolean noTimeMeansSlowestInClass;

    /**
     * An Integer with no range check; null when the key is absent, which differs from an explicit
     * 0.
     */
    @SerializedName("time_mod_ms_missing_time")
    private Integer timeModMsMissingTime;

    /**
     * An Integer, so fractional values can't be held; null when the key is absent.
     */
    @SerializedName("scoring_dnf_penalty_seconds")
    private Integer scoringDnfPenaltySeconds;

    /**
     * Stored independently of scoringDnfPenaltySeconds; nothing here decides which applies when
     * both are set.
     */
    @SerializedName("scoring_dnf_use_slowest_time_in_class")
    private Boolean scoringDnfUseSlowestTimeInClass;

    /**
     * A String with no check against any set of allowed values here.
     */
    @SerializedName("scoring_type")
    private String scoringType;

    /**
     * A nullable Boolean read straight from the JSON; nothing in this class counts runs.
     */
    @SerializedName("score_by_most_common_run_count")
    private Boolean scoreByMostCommonRunCount;

    /**
     * Like the other flags, this is null rather than false when the key is missing.
     */
    @SerializedName("enable_distance_scoring")
    private Boolean enableDistanceScoring;

    /**
     * Stored as given; this class applies nothing to results based on it.
     */
    @SerializedName("allow_collapse_2wd_in_results")
    private Boolean allowCollapse2wdInResults;

    /**
     * A nullable Boolean; unboxing it without a null check throws NullPointerException.
     */
    @SerializedName("scoring_enable_cones")
    private Boolean scoringEnableCones;

    /**
     * Gson builds each QuestionSchema from the array. The list is stored by reference, so changes
     * made to it after it is set show through getDefaultQuestions.
     */
    @SerializedName("default_questions")
    private List<QuestionSchema> defaultQuestions;

    /**
     * Gson can use this no-arg constructor, then set each field from its key.
     */
    public EventTypeSchema() {
    }

    public EventTypeSchema name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventTypeSchema nameShort(String nameShort) {
        this.nameShort = nameShort;
        return this;
    }

    public String getNameShort() {
        return nameShort;
    }

    public void setNameShort(String nameShort) {
        this.nameShort = nameShort;
    }

    public EventTypeSchema classes(List<GetCompClassSchema> classes) {
        this.classes = classes;
        return this;
    }

    public List<GetCompClassSchema> getClasses() {
        return classes;
    }

    public void setClasses(List<GetCompClassSchema> classes) {
        this.classes = classes;
    }

    public EventTypeSchema modifiers(List<ClassModifierSchema> modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    public List<ClassModifierSchema> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<ClassModifierSchema> modifiers) {
        this.modifiers = modifiers;
    }

    public EventTypeSchema allowsCoDriver(Boolean allowsCoDriver) {
        this.allowsCoDriver = allowsCoDriver;
        return this;
    }

    public Boolean getAllowsCoDriver() {
        return allowsCoDriver;
    }

    public void setAllowsCoDriver(Boolean allowsCoDriver) {
        this.allowsCoDriver = allowsCoDriver;
    }

    public EventTypeSchema runResultFormat(String runResultFormat) {
        this.runResultFormat = runResultFormat;
        return this;
    }

    public String getRunResultFormat() {
        return runResultFormat;
    }

    public void setRunResultFormat(String runResultFormat) {
        this.runResultFormat = runResultFormat;
    }

    public EventTypeSchema runTimeFormat(String runTimeFormat) {
        this.runTimeFormat = runTimeFormat;
        return this;
    }

    public String getRunTimeFormat() {
        return runTimeFormat;
    }

    public void setRunTimeFormat(String runTimeFormat) {
        this.runTimeFormat = runTimeFormat;
    }

    /**
     * Fluent form: new EventTypeSchema().scoringDnfPenaltySeconds(10).scoringEnableCones(true)
     * sets both fields on one object.
     */
    public EventTypeSchema noTimeMeansSlowestInClass(Boolean noTimeMeansSlowestInClass) {
        this.noTimeMeansSlowestInClass = noTimeMeansSlowestInClass;
        return this;
    }

    public Boolean getNoTimeMeansSlowestInClass() {
        return noTimeMeansSlowestInClass;
    }

    public void setNoTimeMeansSlowestInClass(Boolean noTimeMeansSlowestInClass) {
        this.noTimeMeansSlowestInClass = noTimeMeansSlowestInClass;
    }

    public EventTypeSchema timeModMsMissingTime(Integer timeModMsMissingTime) {
        this.timeModMsMissingTime = timeModMsMissingTime;
        return this;
    }

    public Integer getTimeModMsMissingTime() {
        return timeModMsMissingTime;
    }

    public void setTimeModMsMissingTime(Integer timeModMsMissingTime) {
        this.timeModMsMissingTime = timeModMsMissingTime;
    }

    public EventTypeSchema scoringDnfPenaltySeconds(Integer scoringDnfPenaltySeconds) {
        this.scoringDnfPenaltySeconds = scoringDnfPenaltySeconds;
        return this;
    }

    public Integer getScoringDnfPenaltySeconds() {
        return scoringDnfPenaltySeconds;
    }

    public void setScoringDnfPenaltySeconds(Integer scoringDnfPenaltySeconds) {
        this.scoringDnfPenaltySeconds = scoringDnfPenaltySeconds;
    }

    public EventTypeSchema scoringDnfUseSlowestTimeInClass(Boolean scoringDnfUseSlowestTimeInClass) {
        this.scoringDnfUseSlowestTimeInClass = scoringDnfUseSlowestTimeInClass;
        return this;
    }

    public Boolean getScoringDnfUseSlowestTimeInClass() {
        return scoringDnfUseSlowestTimeInClass;
    }

    public void setScoringDnfUseSlowestTimeInClass(Boolean scoringDnfUseSlowestTimeInClass) {
        this.scoringDnfUseSlowestTimeInClass = scoringDnfUseSlowestTimeInClass;
    }

    public EventTypeSchema scoringType(String scoringType) {
        this.scoringType = scoringType;
        return this;
    }

    public String getScoringType() {
        return scoringType;
    }

    public void setScoringType(String scoringType) {
        this.scoringType = scoringType;
    }

    public EventTypeSchema scoreByMostCommonRunCount(Boolean scoreByMostCommonRunCount) {
        this.scoreByMostCommonRunCount = scoreByMostCommonRunCount;
        return this;
    }

    public Boolean getScoreByMostCommonRunCount() {
        return scoreByMostCommonRunCount;
    }

    public void setScoreByMostCommonRunCount(Boolean scoreByMostCommonRunCount) {
        this.scoreByMostCommonRunCount = scoreByMostCommonRunCount;
    }

    public EventTypeSchema enableDistanceScoring(Boolean enableDistanceScoring) {
        this.enableDistanceScoring = enableDistanceScoring;
        return this;
    }

    public Boolean getEnableDistanceScoring() {
        return enableDistanceScoring;
    }

    public void setEnableDistanceScoring(Boolean enableDistanceScoring) {
        this.enableDistanceScoring = enableDistanceScoring;
    }

    public EventTypeSchema allowCollapse2wdInResults(Boolean allowCollapse2wdInResults) {
        this.allowCollapse2wdInResults = allowCollapse2wdInResults;
        return this;
    }

    public Boolean getAllowCollapse2wdInResults() {
        return allowCollapse2wdInResults;
    }

    public void setAllowCollapse2wdInResults(Boolean allowCollapse2wdInResults) {
        this.allowCollapse2wdInResults = allowCollapse2wdInResults;
    }

    public EventTypeSchema scoringEnableCones(Boolean scoringEnableCones) {
        this.scoringEnableCones = scoringEnableCones;
        return this;
    }

    public Boolean getScoringEnableCones() {
        return scoringEnableCones;
    }

    public void setScoringEnableCones(Boolean scoringEnableCones) {
        this.scoringEnableCones = scoringEnableCones;
    }

    public EventTypeSchema defaultQuestions(List<QuestionSchema> defaultQuestions) {
        this.defaultQuestions = defaultQuestions;
        return this;
    }

    public List<QuestionSchema> getDefaultQuestions() {
        return defaultQuestions;
    }

    public void setDefaultQuestions(List<QuestionSchema> defaultQuestions) {
        this.defaultQuestions = defaultQuestions;
    }
}
