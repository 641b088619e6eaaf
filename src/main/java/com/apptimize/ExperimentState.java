/*
 * Holds a read-only snapshot of enrollment state: a stored config whose payload may be a
 * VariantStore, maps of experiment and variant values, timestamps, variant ids, keys and session
 * entries. The constructor copies each collection and wraps it unmodifiable, so the getters hand
 * out views no caller can change. reconcile compares an old and a new snapshot, using filterByIds
 * to turn id sets into variants and findActiveKeys to find winners. It then tells an
 * EnrollmentListener which variants were unenrolled, with a reason, and which were enrolled.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentState {
    private final StoredState config;
    private final Map<String, VariableValue> experiments;
    private final Map<String, VariableValue> variants;
    private final Map<String, Long> timestamps;
    private final Set<Long> ids;
    private final Set<String> keys;
    private final List<SessionPayload> entries;
    public static final String simpleName;
    private static final String[] STRINGS;

    /**
     * Every collection is copied before it is wrapped, so later changes to the caller's maps, sets
     * or list do not reach this snapshot; a null for any argument ends in NullPointerException,
     * from the copy constructors or from the explicit check on config.
     */
    public ExperimentState(final StoredState config, final Map<String, VariableValue> experiments, final Map<String, VariableValue> variants, final Map<String, Long> timestamps, final Set<Long> ids, final Set<String> keys, final List<SessionPayload> entries) {
        this.config = config;
        this.experiments = Collections.unmodifiableMap(new HashMap<String, VariableValue>(experiments));
        this.variants = Collections.unmodifiableMap(new HashMap<String, VariableValue>(variants));
        this.timestamps = Collections.unmodifiableMap(new HashMap<String, Long>(timestamps));
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(ids));
        this.keys = Collections.unmodifiableSet(new HashSet<String>(keys));
        this.entries = Collections.unmodifiableList(new ArrayList<SessionPayload>(entries));
        FileLogger.logList(STRINGS[1], this.entries);
        if (config == null || experiments == null || variants == null || timestamps == null || ids == null || keys == null) {
            throw new NullPointerException();
        }
    }
    
    /**
     * Each call writes a log line with a stack trace, unlike the other getters.
     */
    public List<SessionPayload> getEntries() {
        FileLogger.logWithStack(STRINGS[0]);
        return this.entries;
    }
    
    public StoredState getConfig() {
        return this.config;
    }
    
    public Map<String, VariableValue> getExperiments() {
        return this.experiments;
    }
    
    public Map<String, VariableValue> getVariants() {
        return this.variants;
    }
    
    public Set<String> getKeys() {
        return this.keys;
    }
    
    public Map<String, Long> getTimestamps() {
        return this.timestamps;
    }
    
    public Set<Long> getIds() {
        return this.ids;
    }
    
    /**
     * Does nothing without a listener, and fires every unenrollment before any enrollment. A null
     * old state means nothing is unenrolled and every new variant is enrolled; a null new state
     * makes every old variant EXPERIMENT_STOPPED.
     */
    public static void reconcile(final ExperimentState experimentStateOld, final ExperimentState experimentStateNew, final EnrollmentListener updater) {
        if (updater == null) {
            return;
        }
        final Set<Long> prevIds = new HashSet<Long>();
        if (experimentStateOld != null) {
            prevIds.addAll(experimentStateOld.getIds());
        }
        final Set<Long> updatedIds = new HashSet<Long>();
        // Experiment ids of every current variant in the new store, whether or not this state
        // holds one; an old variant whose experiment is absent here is reported as stopped.
        final Set<Long> trackingSet = new HashSet<Long>();
        if (experimentStateNew != null) {
            updatedIds.addAll(experimentStateNew.getIds());
            final VariantStore experimentData = experimentStateNew.getExperimentData();
            if (experimentData != null) {
                for (final AbVariant abVariantInfo : experimentData.getCurrentVariants()) {
                    trackingSet.add(abVariantInfo.getExperimentId());
                }
            }
        }
        // Every old variant the old store can resolve, stopped or not; the loop below sorts them
        // by reason.
        final List<AbVariant> testsStopped = (experimentStateOld != null) ? experimentStateOld.filterByIds(prevIds) : new ArrayList<AbVariant>();
        final Set<String> winnerKeys = (experimentStateNew != null) ? experimentStateNew.findActiveKeys() : new HashSet<String>();
        final List<AbVariant> testsStarted = (experimentStateNew != null) ? experimentStateNew.filterByIds(updatedIds) : new ArrayList<AbVariant>();
        final HashSet<Long> disappearedIds = new HashSet<Long>(prevIds);
        disappearedIds.removeAll(updatedIds);
        final Set< Long> votedIds = new HashSet<Long>();
        for (final AbVariant abVariantInfo2 : testsStarted) {
            votedIds.add(abVariantInfo2.getExperimentId());
        }
        final Set<Long> changedIds = new HashSet<Long>();
        final Set<Long> stoppedIds = new HashSet<Long>();
        // Reasons are tried in order: winner selected, then experiment gone from the new store,
        // then still held in that experiment, otherwise OTHER, where the experiment is still
        // current but no variant of it is held.
        for (final AbVariant abVariantInfo3 : testsStopped) {
            stoppedIds.add(abVariantInfo3.getExperimentId());
            if (winnerKeys.contains(abVariantInfo3.getExperimentName())) {
                updater.onUnenrolled(abVariantInfo3, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            } else if (!trackingSet.contains(abVariantInfo3.getExperimentId())) {
                updater.onUnenrolled(abVariantInfo3, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (votedIds.contains(abVariantInfo3.getExperimentId())) {
                // Same variant still held: no callback here, and the enrollment loop skips it too
                // because its experiment is not in changedIds. Old variant 11 and new variant 12
                // of experiment 1 give VARIANT_CHANGED for 11 here and onEnrolled for 12 below.
                if (updatedIds.contains(abVariantInfo3.getVariantId())) {
                    continue;
                }
                updater.onUnenrolled(abVariantInfo3, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                changedIds.add(abVariantInfo3.getExperimentId());
            } else {
                updater.onUnenrolled(abVariantInfo3, Apptimize.UnenrollmentReason.OTHER);
            }
        }
        final Set<Long> prevVotedIds = new HashSet<Long>();
        for (final AbVariant abVariantInfo5 : testsStopped) {
            prevVotedIds.add(abVariantInfo5.getExperimentId());
        }
        // Report variants of experiments that were not enrolled before or whose variant changed
        for (final AbVariant abVariantInfo5 : testsStarted) {
            if (prevVotedIds.contains(abVariantInfo5.getExperimentId()) && !changedIds.contains(abVariantInfo5.getExperimentId())) {
                continue;
            }
            updater.onEnrolled(abVariantInfo5);
        }
    }
    
    /**
     * Returns the config payload only when it is a VariantStore; any other payload type, or no
     * config, gives null, which filterByIds, findActiveKeys and reconcile treat as an empty store.
     */
    public VariantStore getExperimentData() {
        final StoredState config = this.getConfig();
        if (config == null) {
            return null;
        }
        final ImageBatch experimentData = config.getPayload();
        if (!(experimentData instanceof VariantStore)) {
            return null;
        }
        return (VariantStore)experimentData;
    }
    
    /**
     * Resolves each id through the variant store and drops ids it cannot find; the output follows
     * the given set's iteration order, and a null set or missing store gives an empty list.
     */
    public List<AbVariant> filterByIds(final Set<Long> ids) {
        final List<AbVariant> output = new ArrayList<AbVariant>();
        if (ids == null) {
            return output;
        }
        final VariantStore info = this.getExperimentData();
        if (info == null) {
            return output;
        }
        for (final Long id : ids) {
            final AbVariant testInfo = info.findVariant(id.longValue());
            if (testInfo != null) {
                output.add(testInfo);
            }
        }
        return output;
    }
    
    /**
     * Collects names of winners that have at least one flag equal to a value in this state's
     * variants map; winners with null flags are skipped, and the inner loop stops at the first
     * match.
     */
    public Set<String> findActiveKeys() {
        final Set<String> winnerKeys = new HashSet<String>();
        final VariantStore info = this.getExperimentData();
        if (info == null) {
            return winnerKeys;
        }
        final Collection<VariableValue> activeFlagValues = this.getVariants().values();
        for (final WinnerInfo winner : info.getWinners()) {
            if (winner.getFlags() == null) {
                continue;
            }
            for (final Flags style : winner.getFlags()) {
                if (activeFlagValues.contains(style)) {
                    winnerKeys.add(winner.getExperimentName());
                    break;
                }
            }
        }
        return winnerKeys;
    }
    
    /**
     * XORs each character with one of five masks chosen by position modulo 5 and interns the
     * result; empty input returns early.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    static {
        STRINGS = new String[] { decode(""), decode("") };
        simpleName = ExperimentState.class.getSimpleName();
    }
}
