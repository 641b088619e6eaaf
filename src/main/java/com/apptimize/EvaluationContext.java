/*
 * Holds one evaluation's inputs for targeting: the property store, user and device attributes,
 * targeting flags, stored events, variant groups, SDK parameters and a version. The with* methods
 * return a new context that differs in one field and shares every other reference with this one;
 * no map or list is copied.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** One immutable snapshot of the user's state that targeting conditions are evaluated against. */
final class EvaluationContext {
    private final PropertyStore attributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> storedEvents;
    private final Map<String, Set<String>> variantGroups;
    private final Map<String, Object> parameters;
    private final int version;

    EvaluationContext(PropertyStore attributes, Map<String, Object> userAttributes,
                             Map<String, Object> deviceAttributes, Map<String, Boolean> flags,
                             List<Map<String, Object>> storedEvents, Map<String, Set<String>> variantGroups,
                             Map<String, Object> parameters, int version) {
        this.attributes = attributes;
        this.userAttributes = userAttributes;
        this.deviceAttributes = deviceAttributes;
        this.flags = flags;
        this.storedEvents = storedEvents;
        this.variantGroups = variantGroups;
        this.parameters = parameters;
        this.version = version;
    }

    /** A copy with the targeting results (by resolved key) in place of the current ones. */
    EvaluationContext withTargeting(Map<String, Boolean> targeting) {
        // The given map takes the place of flags; every other field is passed on unchanged.
        return new EvaluationContext(attributes, userAttributes, deviceAttributes, targeting,
                storedEvents, variantGroups, parameters, version);
    }

    /** A copy with these variant groups. */
    EvaluationContext withVariantGroups(Map<String, Set<String>> groups) {
        // Only the variant groups change; the flags, attributes and events stay the same objects.
        return new EvaluationContext(attributes, userAttributes, deviceAttributes, flags,
                storedEvents, groups, parameters, version);
    }

    EvaluationContext withVersion(int version) {
        // Only the version changes in the copy.
        return new EvaluationContext(attributes, userAttributes, deviceAttributes, flags,
                storedEvents, variantGroups, parameters, version);
    }

    PropertyStore getAttributes() {
        return attributes;
    }

    Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }

    List<Map<String, Object>> getStoredEvents() {
        return storedEvents;
    }

    Map<String, Set<String>> getVariantGroups() {
        return variantGroups;
    }

    /** The SDK parameters (among them the URL templates of conditions, by name). */
    Map<String, Object> getParameters() {
        return parameters;
    }

    int getVersion() {
        return version;
    }
}
