/*
 * A visitor whose three matches overloads all evaluate a node's primary and secondary conditions
 * against one EvaluationContext and store the result. They always return true, so the visit goes
 * on to further nodes. The no-argument matches reports the stored verdict, which is true until a
 * node is evaluated and is overwritten by each later one.
 */
package com.apptimize;

import java.util.List;

/** Evaluates the targeting and rules of each node visited; keeps the verdict (all true) for the others to read. */
class MatchFilter extends Visitor implements ExclusionRule {
    private final EvaluationContext context;
    private boolean verdict = true;

    MatchFilter(EvaluationContext context) {
        this.context = context;
    }

    /** The verdict on the last node with conditions. */
    @Override
    public boolean matches() {
        return verdict;
    }

    private boolean evaluate(Node node) {
        // && short-circuits: once a primary condition fails, the secondary conditions are not
        // evaluated. A node with no conditions gets true.
        verdict = allTrue(node.getPrimaryItems()) && allTrue(node.getSecondaryItems());
        return true;
    }

    private boolean allTrue(List<Condition> conditions) {
        for (Condition condition : conditions) {
            // Only Boolean.TRUE counts; false, null or a non-Boolean result fails the node, so a
            // condition that yields the string "true" also fails.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean matches(AbVariant variant) {
        return evaluate(variant);
    }

    @Override
    public boolean matches(RulesNode rules) {
        return evaluate(rules);
    }

    @Override
    public boolean matches(Flags flags) {
        return evaluate(flags);
    }
}
