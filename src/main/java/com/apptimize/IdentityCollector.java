/*
 * Fills the caller's maps and payload list during a tree visit. At the variant store, it adds the
 * winners' variable values, each only when keyCollector.add accepts its name, and passes the
 * payload list to every other winner flag. At each RulesNode and variant, it answers with
 * matchFilter's verdict. At each default variable value that passes the filter, it records the
 * value and the current variant's id. setKeyCollector and setMatchFilter must be called before
 * visiting, and a variant must be visited before its flags.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the values the user gets outside the tests: first the winners' flags, then the default variable values
 * of the tree (and their variant ids) whose conditions hold, with those of their RulesNode and variant; first per name.
 */
class IdentityCollector extends Visitor {
    private final Map<String, VariableValue> values;
    private final Map<String, Long> variantIds;
    private final List<SessionPayload> payloads;
    private KeyCollector keyCollector;
    private MatchFilter matchFilter;
    /**
     * The variant visited last; visitFlags reads its id, so it must be set before any flag is
     * visited.
     */
    private AbVariant current;

    IdentityCollector(Map<String, VariableValue> values, Map<String, Long> variantIds, List<SessionPayload> payloads,
                      Environment settings) {
        this.values = values;
        this.variantIds = variantIds;
        this.payloads = payloads;
    }

    void setKeyCollector(KeyCollector keyCollector) {
        this.keyCollector = keyCollector;
    }

    void setMatchFilter(MatchFilter matchFilter) {
        this.matchFilter = matchFilter;
    }

    @Override
    public boolean matches(VariantStore store) {
        for (WinnerInfo winner : store.getWinners()) {
            // Winners without flags are skipped.
            if (winner.getFlags() == null) {
                continue;
            }
            for (Flags flags : winner.getFlags()) {
                if (!(flags instanceof VariableValue)) {
                    flags.collectStyles(payloads);
                } else if (keyCollector.add(((VariableValue) flags).getName())) {
                    values.put(((VariableValue) flags).getName(), (VariableValue) flags);
                }
            }
        }
        return true;
    }

    @Override
    public boolean matches(RulesNode rules) {
        return matchFilter.matches();
    }

    @Override
    public boolean visit(AbVariant variant) {
        current = variant;
        // Returns the filter's verdict, but the variant is recorded as current even when the
        // verdict is false.
        return matchFilter.matches();
    }

    @Override
    public boolean visitFlags(Flags flags) {
        if (matchFilter.matches() && flags instanceof VariableValue && ((VariableValue) flags).isDefault()) {
            String name = ((VariableValue) flags).getName();
            keyCollector.add(name);
            values.put(name, (VariableValue) flags);
            variantIds.put(name, current.getId());
        }
        return true;
    }
}
