/*
 * Gates a wrapped visitor behind EventFilters, applying the same check to each of the eight node
 * kinds. A rejecting filter returns false at once, so later filters and the wrapped visitor are
 * not consulted, and with no filters the wrapped visitor alone decides.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Hands each node to the filters in the order added, then, when all pass, to the visitor; children follow on true. */
class CollectorVisitor extends Visitor {
    private final List<EventFilter> filters = new ArrayList<EventFilter>();
    private final Visitor visitor;

    CollectorVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Filters added later run after earlier ones; since the list has no removal, a filter stays
     * for the life of this visitor.
     */
    void addFilter(EventFilter filter) {
        filters.add(filter);
    }

    /**
     * For example, with filters A and B where B rejects: A runs, B runs, false is returned, and
     * the wrapped visitor never sees the store.
     */
    @Override
    public boolean matches(VariantStore store) {
        for (EventFilter f : filters) if (!f.matches(store)) return false;
        return visitor.matches(store);
    }

    @Override
    public boolean matches(VariantEntry entry) {
        for (EventFilter f : filters) if (!f.matches(entry)) return false;
        return visitor.matches(entry);
    }

    @Override
    public boolean matches(IgnoreRule ignore) {
        for (EventFilter f : filters) if (!f.matches(ignore)) return false;
        return visitor.matches(ignore);
    }

    @Override
    public boolean matches(AbVariant variant) {
        for (EventFilter f : filters) if (!f.matches(variant)) return false;
        return visitor.matches(variant);
    }

    @Override
    public boolean matches(Action action) {
        for (EventFilter f : filters) if (!f.matches(action)) return false;
        return visitor.matches(action);
    }

    @Override
    public boolean matches(TestConfig testConfig) {
        for (EventFilter f : filters) if (!f.matches(testConfig)) return false;
        return visitor.matches(testConfig);
    }

    @Override
    public boolean matches(RulesNode rules) {
        for (EventFilter f : filters) if (!f.matches(rules)) return false;
        return visitor.matches(rules);
    }

    @Override
    public boolean matches(Flags flags) {
        for (EventFilter f : filters) if (!f.matches(flags)) return false;
        return visitor.matches(flags);
    }
}
