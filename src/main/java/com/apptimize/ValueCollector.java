/*
 * Serves as the visitor during a store walk, writing into maps, a set and a list that the caller
 * owns and reads after the walk. Each visited variant becomes current, and the flags visited after
 * it are credited to that variant, so a variant's flags must be visited after the variant itself.
 * The action collector and target filter must be set before the walk, because visit uses both
 * without checking for null.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the user is enrolled in from the variants visited: their ids, a record per test (kept from the
 * previous records while the variant is the same; forced variants get none), their variables (name to value and to
 * variant id) and payloads.
 */
class ValueCollector extends Visitor {
    /**
     * Holds the records from the last evaluation and is only read, so that a test whose variant
     * has not changed keeps its old record.
     */
    private final Map<Long, ExperimentRecord> previous;
    private final Map<Long, ExperimentRecord> records;
    private final Set<Long> enrolledIds;
    private final Map<String, VariableValue> values;
    private final Map<String, Long> variantIds;
    private final List<SessionPayload> payloads;
    private final Environment settings;
    private ActionCollector actionCollector;
    private TargetFilter targetFilter;
    /**
     * Set by visit and read by visitFlags to tie each variable to its variant.
     */
    private AbVariant current;

    ValueCollector(Map<Long, ExperimentRecord> previous, Map<Long, ExperimentRecord> records, Set<Long> enrolledIds,
                   Map<String, VariableValue> values, Map<String, Long> variantIds, List<SessionPayload> payloads,
                   Environment settings) {
        this.previous = previous;
        this.records = records;
        this.enrolledIds = enrolledIds;
        this.values = values;
        this.variantIds = variantIds;
        this.payloads = payloads;
        this.settings = settings;
    }

    void setActionCollector(ActionCollector actionCollector) {
        this.actionCollector = actionCollector;
    }

    void setTargetFilter(TargetFilter targetFilter) {
        this.targetFilter = targetFilter;
    }

    @Override
    public boolean visit(AbVariant variant) {
        current = variant;
        enrolledIds.add(variant.getId());
        actionCollector.add(variant);
        // For a forced variant, the id and actions are still collected, but no record is written.
        if (!targetFilter.isForced()) {
            long testId = variant.getExperimentId();
            ExperimentRecord old = previous.get(testId);
            // Example: if previous holds test 7 with variant 12, visiting variant 12 of test 7
            // reuses that record with its old time, while visiting variant 13 creates a new record
            // stamped with the clock's current epoch time.
            records.put(testId, old != null && old.getVariantId() == variant.getId() ? old
                    : new ExperimentRecord(testId, variant.getId(), variant.getCycle(), settings.getClock().getEpochTime()));
        }
        return true;
    }

    @Override
    public boolean visitFlags(Flags flags) {
        if (flags instanceof VariableValue) {
            // A later variable with the same name overwrites the earlier one in both maps, so the
            // variable visited last wins.
            values.put(((VariableValue) flags).getName(), (VariableValue) flags);
            variantIds.put(((VariableValue) flags).getName(), current.getId());
        } else {
            // Any other kind of flag adds its own payloads to the shared list.
            flags.collectStyles(payloads);
        }
        return true;
    }
}
