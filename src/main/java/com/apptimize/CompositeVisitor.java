/*
 * Combines two visitors as a logical AND over every node type a visitor can judge. Each call
 * short-circuits, so the second visitor is never asked about a node the first rejects. Neither
 * visitor learns what the other decided.
 */
package com.apptimize;

/** Hands each node to the first visitor and, when it accepts it, to the second; children follow when both accept. */
class CompositeVisitor extends Visitor {
    private final Visitor first;
    private final Visitor second;

    CompositeVisitor(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(VariantStore store) {
        // When first rejects, second.matches is skipped, so any side effects of the second visitor
        // happen only for nodes the first accepts.
        return first.matches(store) && second.matches(store);
    }

    @Override
    public boolean matches(VariantEntry entry) {
        return first.matches(entry) && second.matches(entry);
    }

    @Override
    public boolean matches(IgnoreRule ignore) {
        return first.matches(ignore) && second.matches(ignore);
    }

    @Override
    public boolean matches(AbVariant variant) {
        return first.matches(variant) && second.matches(variant);
    }

    @Override
    public boolean matches(Action action) {
        return first.matches(action) && second.matches(action);
    }

    @Override
    public boolean matches(TestConfig testConfig) {
        return first.matches(testConfig) && second.matches(testConfig);
    }

    @Override
    public boolean matches(RulesNode rules) {
        return first.matches(rules) && second.matches(rules);
    }

    @Override
    public boolean matches(Flags flags) {
        return first.matches(flags) && second.matches(flags);
    }
}
