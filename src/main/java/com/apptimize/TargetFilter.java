/*
 * A Visitor whose checks rely on three collaborators given through setters. All three must be set
 * before matches is called, since isForced reads idFilter and each check reads one of the other
 * two.
 */
package com.apptimize;

/**
 * Lets through the part of the tree the user is placed in: a RulesNode whose conditions hold, the Action holding the
 * user's bucket. When variants are forced (IdFilter exclusive), every RulesNode and Action lets through, so that the
 * forced variants are reached wherever they are.
 */
class TargetFilter extends Visitor {
    private FilterCollector collector;
    private MatchFilter matchFilter;
    private IdFilter idFilter;

    void setCollector(FilterCollector collector) {
        this.collector = collector;
    }

    void setMatchFilter(MatchFilter matchFilter) {
        this.matchFilter = matchFilter;
    }

    void setIdFilter(IdFilter idFilter) {
        this.idFilter = idFilter;
    }

    boolean isForced() {
        return idFilter.isExclusive();
    }

    @Override
    public boolean matches(RulesNode rules) {
        // When forced, the match filter is never consulted.
        return isForced() || matchFilter.matches();
    }

    @Override
    public boolean matches(Action action) {
        // When forced, the collector is never consulted, so every action passes.
        return isForced() || collector.isSelected(action);
    }
}
