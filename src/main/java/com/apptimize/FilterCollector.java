/*
 * A visitor that, at each RulesNode, asks the engine for the user's bucket and records each child
 * Action whose range contains it. isSelected later answers from that set. setEngine must be called
 * before visiting.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** At each RulesNode visited, buckets the engine's user and collects the Actions whose range holds the bucket. */
class FilterCollector extends Visitor {
    private final Set<ViewMatcher> selected = new HashSet<ViewMatcher>();
    private TraversalEngine engine;

    void setEngine(TraversalEngine engine) {
        this.engine = engine;
    }

    boolean isSelected(Action action) {
        return selected.contains(action);
    }

    @Override
    public boolean matches(RulesNode rules) {
        Integer bucket = engine.bucketOf(rules);
        for (ViewMatcher action : rules.getChildren()) {
            // Children are cast to Action, so a RulesNode must hold only Actions; a null bucket
            // selects none of them.
            if (bucket != null && ((Action) action).contains(bucket)) {
                selected.add(action);
            }
        }
        // Always returns true, so traversal goes on past every RulesNode.
        return true;
    }
}
