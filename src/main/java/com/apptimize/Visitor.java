/*
 * Base visitor with hooks that all return true by default, so a subclass overrides only the nodes
 * it cares about. Returning false from a matches hook stops the walk from visiting that node's
 * children.
 */
package com.apptimize;

/** Walks a VariantStore (VariantStore.accept); a node's children are visited when matches(node) is true. */
public abstract class Visitor implements EventFilter {
    public boolean matches(VariantStore store) {
        return true;
    }

    public boolean matches(VariantEntry entry) {
        return true;
    }

    public boolean matches(IgnoreRule ignore) {
        return true;
    }

    /**
     * For an AbVariant the decision is passed to visit, so a subclass overriding visit controls
     * whether the variant's children are walked.
     */
    public boolean matches(AbVariant variant) {
        return visit(variant);
    }

    public boolean matches(Action action) {
        return true;
    }

    public boolean matches(TestConfig testConfig) {
        return true;
    }

    public boolean matches(RulesNode rules) {
        return true;
    }

    /**
     * For Flags the decision is passed to visitFlags in the same way.
     */
    public boolean matches(Flags flags) {
        return visitFlags(flags);
    }

    public boolean visit(AbVariant variant) {
        return true;
    }

    public boolean visitFlags(Flags flags) {
        return true;
    }

    /**
     * No matches hook here calls visitNode, so it runs only when other code calls it.
     */
    public boolean visitNode(StyleNode node) {
        return true;
    }
}
