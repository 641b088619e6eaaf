/*
 * A Visitor pass that gathers variant keys into a set. At a rules node it descends when the ID
 * filter is exclusive or the match filter holds; at a variant it tests the ID filter if that
 * filter is exclusive, else the match filter. Both filters must be set before the walk.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names of the tests with a variant the user may get, buckets aside: a forced variant when variants are
 * forced, else one whose conditions, and its RulesNode's, hold.
 */
class NameCollector extends Visitor {
    /**
     * A set, so a key reached twice is kept once.
     */
    private final Set<String> collected = new HashSet<String>();
    private IdFilter idFilter;
    private MatchFilter matchFilter;

    void setIdFilter(IdFilter idFilter) {
        this.idFilter = idFilter;
    }

    void setMatchFilter(MatchFilter matchFilter) {
        this.matchFilter = matchFilter;
    }

    Set<String> getCollected() {
        return collected;
    }

    @Override
    public boolean matches(RulesNode rules) {
        return idFilter.isExclusive() || matchFilter.matches();
    }

    @Override
    public boolean visit(AbVariant variant) {
        if (idFilter.isExclusive() ? idFilter.matches() : matchFilter.matches()) {
            collected.add(variant.getKey());
        }
        return false;
    }
}
